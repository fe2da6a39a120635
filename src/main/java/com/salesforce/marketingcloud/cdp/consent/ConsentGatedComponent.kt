/*
 * Lets a component react when a new Consent value is passed to onConsentChanged.
 */
package com.salesforce.marketingcloud.cdp.consent

/** A part that acts when the consent changes; registered with the [ConsentManager]. */
interface ConsentGatedComponent {
    fun onConsentChanged(consent: Consent)
}
