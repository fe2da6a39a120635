/*
 * Wraps a consent state as a consentLog event in the CONSENT category whose only attribute is the
 * lowercase status, so OPT_OUT becomes status=opt_out.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.consent.Consent

class ConsentEvent(consent: Consent)
    : Event(
            EVENT_TYPE,
            getAttributes(consent)
    ) {

    override val category: Event.Category = Event.Category.CONSENT

    companion object {
        const val EVENT_TYPE = "consentLog"

        fun getAttributes(consent: Consent): Map<String, String> =
                mapOf("status" to consent.toString())
    }
}
