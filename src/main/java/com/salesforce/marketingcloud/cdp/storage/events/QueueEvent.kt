/*
 * Converts events to and from rows of the event table. createFromEvent builds a JSON payload from
 * an event, a session id and optional coordinates. toContentValues encrypts that payload into
 * enc_payload. fromCursor reads a row back, decrypts the payload and rebuilds the object, or
 * throws QueueEventConversionException. The stored category keeps the event's own category even
 * when the payload reports CONSENT as ENGAGEMENT.
 */
package com.salesforce.marketingcloud.cdp.storage.events

import android.content.ContentValues
import android.database.Cursor

import com.salesforce.marketingcloud.cdp.asISO8601
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.events.Event.Category.CONSENT
import com.salesforce.marketingcloud.cdp.events.Event.Category.ENGAGEMENT
import com.salesforce.marketingcloud.cdp.exceptions.QueueEventConversionException
import com.salesforce.marketingcloud.cdp.fromISO8601ToDate
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.db.EventTable
import com.salesforce.marketingcloud.sfmcsdk.components.encryption.EncryptionManager

import org.json.JSONObject

import java.util.Date

internal class QueueEvent private constructor(
    val eventId: String,
    val category: String,
    val payload: JSONObject,
    val createdAt: Date,
    val priority: Int
) {
    companion object {
        private const val TAG = "~!QueueEvent"
        /**
         * createdAt defaults to the current time, and the same Date fills both the payload's
         * dateTime and the created_date column.
         */
        internal fun createFromEvent(
            event: Event,
            sessionId: String,
            coordinates: Coordinates?,
            createdAt: Date = Date()
        ): QueueEvent =
            JSONObject().apply {
                put("eventId", event.id)
                put("sessionId", sessionId)
                put("dateTime", createdAt.asISO8601())
                put("eventType", event.eventType)
                // Consent events are sent with the engagement category in the payload
                put("category", if (event.category == CONSENT) ENGAGEMENT else event.category)
                put("channel", "mobile")
                if (coordinates != null) {
                    put("latitude", coordinates.latitude)
                    put("longitude", coordinates.longitude)
                }
                // Attributes with null values are skipped, and Boolean values become 1 or 0, so
                // true becomes 1. An attribute key matching a fixed key above replaces that key's
                // value.
                event.attributes?.forEach { (key, value) ->
                    value?.let { attr ->
                        put(key, when (attr) {
                            is Boolean -> if (attr) 1 else 0
                            else -> attr
                        })
                    }
                }
            }.run {
                // Priority comes from the event's own category, not from the category written into
                // the payload.
                QueueEvent(event.id, event.category.toString(), this, createdAt, event.category.priority)
            }

        internal fun fromCursor(cursor: Cursor, encryptionManager: EncryptionManager): QueueEvent = try {
            val id = cursor.getString(cursor.getColumnIndex("event_id"))
            val category = cursor.getString(cursor.getColumnIndex("category"))
            val attempts = cursor.getInt(cursor.getColumnIndex("failed_attempts"))
            val createdDate =
                cursor.getString(cursor.getColumnIndex("created_date"))?.fromISO8601ToDate()
            val priority = cursor.getInt(cursor.getColumnIndex("priority"))
            // This is null when the column is null or decrypt returns null; text that isn't valid
            // JSON makes JSONObject throw, which the catch below handles.
            val payload =
                cursor.getString(cursor.getColumnIndex("enc_payload"))?.let {
                    encryptionManager.decrypt(it)?.run { JSONObject(this) }
                }

            if (id != null && category != null && createdDate != null && attempts != null && payload != null && priority != null) {
                QueueEvent(id, category, payload, createdDate, priority)
            } else {
                throw QueueEventConversionException(id, "One or more columns returned unexpected null")
            }
        } catch (e: Exception) {
            QueueEventConversionException(
                cursor.getString(cursor.getColumnIndex("event_id")),
                e.message
            ).also {
                CdpLogger.e(TAG, it) { "Encountered throwable unwrapping ${EventTable.name} row from Cursor" }
            }.also {
                CdpLogger.w(TAG) { "Failed to convert ${EventTable.name} row to ${QueueEvent::class.simpleName}" }
            }.let {
                throw it
            }
        }
    }

    /**
     * Writes the columns fromCursor reads except failed_attempts, encrypting the payload to match
     * the decrypt on read.
     */
    internal fun toContentValues(encryptionManager: EncryptionManager): ContentValues = ContentValues().apply {
        put("event_id", eventId)
        put("priority", priority)
        put("enc_payload", encryptionManager.encrypt(payload.toString()))
        put("created_date", createdAt.asISO8601())
        put("category", category)
    }
}
