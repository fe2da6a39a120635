// Stand-in for the host SDK's module names (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.modules

enum class ModuleIdentifier { CDP, PUSH }
