// Stand-in for the host SDK's view of the CDP module (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.modules.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.sfmcsdk.components.identity.ModuleIdentity
import org.json.JSONObject

abstract class CdpModuleInterface {
    abstract val state: JSONObject
    abstract val moduleIdentity: ModuleIdentity
    abstract var consent: Consent

    abstract fun setLocation(coordinates: Coordinates, duration: Long)

    abstract fun track(event: Event)
}
