/*
 * Keeps the current consent state in SharedPreferences and passes changes on to registered
 * ConsentGatedComponent listeners. The stored value is read once at construction. setConsent
 * records the new state, creates a random device id the first time consent becomes OPT_IN, saves
 * both with an asynchronous apply and then notifies listeners. Adding, removing and notifying
 * listeners all lock on the listener set, so a registration from another thread waits until a
 * notification in progress finishes.
 */
package com.salesforce.marketingcloud.cdp.consent

import android.content.SharedPreferences
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import org.json.JSONObject
import java.util.UUID

class ConsentManager(private val consentPreferences: SharedPreferences) {

    val CONSENT_GATED_COMPONENTS: MutableSet<ConsentGatedComponent> = mutableSetOf()

    /**
     * Preferences store the enum name (OPT_IN), not the lowercase toString form. A missing or
     * unrecognised value resolves to PENDING.
     */
    @Volatile var consent : Consent = Consent.fromString(consentPreferences.getString("consent", Consent.PENDING.name))
        private set

    var deviceId: String? =  null
        private set

    init {
        CdpLogger.d(TAG) { "${this::class.simpleName} initialized with Consent: $consent." }
        deviceId = consentPreferences.getString(DEVICE_ID_KEY, null)
    }

    /**
     * The snapshot uses the lowercase form, for example {"consent":"opt_in"} plus the device id,
     * which stays null until the first opt-in.
     */
    val state: JSONObject
        get() {
            val json = JSONObject()
            json.put("consent", consent.toString())
            json.put(DEVICE_ID_KEY, deviceId)
            return json
        }

    fun addConsentListener(listener: ConsentGatedComponent) {
        synchronized(CONSENT_GATED_COMPONENTS) {
            CdpLogger.d(TAG) { "addConsentListener($listener)"}
            CONSENT_GATED_COMPONENTS.add(listener)
        }
    }

    fun notifyConsentChanged(consent: Consent) {
        // PENDING is never broadcast, so setConsent(PENDING) saves the state but notifies no
        // listener.
        if (consent == Consent.PENDING) {
            CdpLogger.e(TAG) { "Consent should not be set to $consent." }
            return
        }
        synchronized(CONSENT_GATED_COMPONENTS) {
            CONSENT_GATED_COMPONENTS.iterator().forEach { component ->
                component.onConsentChanged(consent)
            }
        }
    }

    fun removeConsentListener(listener: ConsentGatedComponent) {
        synchronized(CONSENT_GATED_COMPONENTS) {
            CONSENT_GATED_COMPONENTS.remove(listener)
        }
    }

    internal fun setConsent(value: Consent) {
        consent = value
        consentPreferences.edit().run {
            // The id is generated only once and stored beside consent, so later opt-outs and
            // restarts keep the same id.
            if (consent == Consent.OPT_IN && deviceId == null) {
                deviceId = UUID.randomUUID().toString()
                putString(DEVICE_ID_KEY, deviceId)
            }
            putString("consent", consent.name)
            apply()
        }
        notifyConsentChanged(consent)
    }

    companion object{
        private const val TAG = "~!ConsentManager"
        private const val DEVICE_ID_KEY: String = "deviceId"
    }
}
