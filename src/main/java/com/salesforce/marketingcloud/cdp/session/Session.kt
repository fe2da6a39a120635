/*
 * Identifies a session by a random UUID and its creation time, plus the millisecond time it was
 * paused once the app has been backgrounded. It round-trips through a JSON string, and
 * fromJsonString returns null for unparsable input, a missing id or a missing created value.
 */
package com.salesforce.marketingcloud.cdp.session

import com.salesforce.marketingcloud.cdp.getStringOrNull

import java.util.UUID

import org.json.JSONObject

internal data class Session(
    val id: String = UUID.randomUUID().toString(),
    val created: Long = System.currentTimeMillis(),
    val paused: Long? = null,
) {
    companion object {
        private const val UNSET = -1L
        const val KEY_ID = "id"
        const val KEY_CREATED = "created"
        const val KEY_PAUSED = "paused"
        const val KEY_SESSION = "session"

        fun fromJsonString(json: String): Session? {
            return try {
                JSONObject(json).run {
                    val id = getStringOrNull(KEY_ID)
                    val created = getLong(KEY_CREATED)
                    // When paused is absent, optLong supplies the -1 marker, which then maps back
                    // to a null pause time.
                    val paused = optLong(KEY_PAUSED, UNSET)
                    if (id == null || created == UNSET) {
                        null
                    } else {
                        Session(id, created, paused.takeUnless { it == UNSET })
                    }
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    fun toJsonString(): String {
        return JSONObject().run {
            put(KEY_ID, id)
            put(KEY_CREATED, created)
            // org.json drops a key when put is given null, so an unpaused session is stored
            // without the paused key.
            put(KEY_PAUSED, paused)
            toString()
        }
    }
}
