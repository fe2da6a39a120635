/*
 * Pairs coordinates with an absolute expiry time in epoch milliseconds, and converts them to and
 * from a JSON object string. Decoding logs the error and returns null instead of throwing when the
 * JSON is malformed or a key is missing or not numeric.
 */
package com.salesforce.marketingcloud.cdp.location

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

import org.json.JSONObject

internal data class Location(
    val latitude: Double,
    val longitude: Double,
    val expirationTimestamp: Long,
) {

    private fun isExpired() = expirationTimestamp < System.currentTimeMillis()

    /**
     * Bounds are inclusive, so a latitude of 90.0 or a longitude of -180.0 passes. A timestamp
     * equal to the current time does not yet count as expired.
     */
    internal fun isValid() = latitude in -90.0..90.0 && longitude in -180.0..180.0 && !isExpired()

    fun toJsonString(): String {
        return JSONObject().run {
            put(KEY_LATITUDE, latitude)
            put(KEY_LONGITUDE, longitude)
            put(KEY_EXPIRATION, expirationTimestamp)
            toString()
        }
    }

    companion object {
        private const val TAG = "~!Location"
        const val KEY_LOCATION = "location"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"
        const val KEY_EXPIRATION = "expiration"

        fun fromJsonString(json: String): Location? {
            return try {
                JSONObject(json).run {
                    Location(
                        getDouble(KEY_LATITUDE),
                        getDouble(KEY_LONGITUDE),
                        getLong(KEY_EXPIRATION),
                    )
                }
            } catch (e: Exception) {
                CdpLogger.e(TAG) { "Error while decoding json to location: ${e.message}" }
                null
            }
        }
    }
}
