// Stand-in for the host SDK's identity parts (not served by any registry): only what the module calls.
package com.salesforce.marketingcloud.sfmcsdk.components.identity

import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import org.json.JSONObject

/** The device's identity in the host; profile attributes are kept per module. */
class Identity(val registrationId: String, val platform: String) {
    val profileAttributes: MutableMap<ModuleIdentifier, Map<String, String?>> = mutableMapOf()

    fun setProfileAttributes(attributes: Map<String, String?>, module: ModuleIdentifier) {
        profileAttributes[module] = attributes.toMap()
    }
}

/** What a module tells the host of itself: its application id and custom properties. */
abstract class ModuleIdentity(val moduleIdentifier: ModuleIdentifier, val applicationId: String) {
    var customProperties: Map<String, Any?> = emptyMap()

    open fun customPropertiesToJson(customProperties: Map<String, Any?>): JSONObject = JSONObject(customProperties)

    fun toJson(): JSONObject = JSONObject()
        .put("applicationId", applicationId)
        .put("customProperties", customPropertiesToJson(customProperties))
}
