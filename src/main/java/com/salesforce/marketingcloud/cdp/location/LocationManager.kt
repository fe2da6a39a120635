/*
 * Keeps a single location in its own preferences file, gated by consent: saving is refused under
 * opt-out, and a change to opt-out wipes the file. Reads go through getLocationFromStorage, which
 * decodes and validates the stored JSON and clears storage when the value is bad, so an expired
 * location is removed the first time it is read. Expiry arrives as seconds and is stored as an
 * absolute millisecond time.
 */
package com.salesforce.marketingcloud.cdp.location

import android.content.SharedPreferences

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.consent.ConsentGatedComponent
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.logging.CdpLogger

import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class LocationManager(
    private val locationPreferences: SharedPreferences,
    private val consentManager: ConsentManager,
) : ConsentGatedComponent {

    /**
     * One editor is created up front and reused for every write, and each change is committed
     * asynchronously with apply.
     */
    private val locationPreferencesEditor = locationPreferences.edit()

    private fun clearLocationFromPrefs() {
        CdpLogger.d(TAG) { "Removing location from storage." }
        // clear removes every key in this preferences file, not only the location entry.
        locationPreferencesEditor.clear().apply()
    }

    private fun getLocationFromStorage(): Location? {
        return locationPreferences.getString(Location.KEY_LOCATION, null)?.let { json ->
            Location.fromJsonString(json)?.takeIf { it.isValid() }
                ?: run {
                    CdpLogger.w(TAG) { "Location was null, had invalid coordinates or location tracking expired." }
                    clearLocationFromPrefs()
                    null
                }
        }
    }

    internal fun getLocation(): Coordinates? {
        return getLocationFromStorage()?.let { Coordinates(it.latitude, it.longitude) }
    }

    /**
     * Returns an empty JSON object when no valid location is stored, and reading it may clear an
     * expired entry as a side effect.
     */
    fun getState(): JSONObject {
        return JSONObject().run {
            getLocationFromStorage()?.let { location ->
                put(Location.KEY_LATITUDE, location.latitude)
                put(Location.KEY_LONGITUDE, location.longitude)
                put(Location.KEY_EXPIRATION, location.expirationTimestamp)
            }
            this
        }
    }

    override fun onConsentChanged(consent: Consent) {
        if (consent == Consent.OPT_OUT) {
            clearLocationFromPrefs()
        }
    }

    internal fun saveLocationWithDuration(coordinates: Coordinates?, expiresIn: Long) {
        if (consentManager.consent == Consent.OPT_OUT) {
            CdpLogger.w(TAG) { "Can not save location because consent was ${consentManager.consent}." }
            return
        }

        // A null position or a duration of zero or less is treated as a request to forget the
        // current location.
        if (coordinates == null || expiresIn <= 0) {
            clearLocationFromPrefs()
            return
        }

        // For example, an expiresIn of 3600 gives the current time plus 3,600,000 ms.
        val expiration = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn)
        val locationValue = Location(
            coordinates.latitude,
            coordinates.longitude,
            expiration,
        )
        if (!locationValue.isValid()) {
            CdpLogger.w(TAG) { "Invalid coordinates ${coordinates.latitude} and ${coordinates.longitude} or location tracking expired." }
            clearLocationFromPrefs()
            return
        }

        CdpLogger.d(TAG) { "Location ${coordinates.latitude} and ${coordinates.longitude} was saved and expires in $expiresIn seconds." }
        locationPreferencesEditor.putString(Location.KEY_LOCATION, locationValue.toJsonString())
        locationPreferencesEditor.apply()
    }

    companion object {
        const val TAG = "~!LocationManager"
    }
}
