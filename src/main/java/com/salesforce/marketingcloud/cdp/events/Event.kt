/*
 * Base for the events the module queues. Each event carries an id, a category fixed by its
 * subclass, and attributes that may contain nulls, which getAttributes strips out. Category sets
 * the trimming priority. The companion looks up the advertising id on a new thread and passes the
 * result to a callback.
 */
package com.salesforce.marketingcloud.cdp.events

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import java.util.UUID

/**
 * An event the module queues. A blank eventType is refused with IllegalArgumentException.
 */
abstract class Event(
    val eventType: String,
    val attributes: Map<String, Any?>? = null,
    val isPII: Boolean = false,
    eventId: String? = null,
) {
    /**
     * A given eventId is kept; otherwise each instance gets a new random UUID.
     */
    val id: String = eventId ?: UUID.randomUUID().toString()

    abstract val category: Category

    init {
        // A blank type such as " " is refused as well as an empty one.
        require(eventType.isNotBlank()) { "eventType must not be blank" }
    }

    /** Trimming deletes the highest priority number first, so consent rows go last. */
    enum class Category(val priority: Int) {
        ENGAGEMENT(3),
        PROFILE(2),
        CONSENT(1);

        /**
         * Locale.ENGLISH keeps lowercasing the same whatever the device locale; ENGAGEMENT prints
         * as "Engagement".
         */
        override fun toString(): String = name.lowercase(Locale.ENGLISH).replaceFirstChar { it.uppercaseChar() }
    }

    companion object {
        internal const val NO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        /** Looks the advertising id up off the caller's thread; the all-zero id when none can be had. */
        fun getAdvertisingId(context: Context, callback: (String) -> Unit) {
            // A new thread for each call, and the callback runs on that thread, not the caller's.
            Thread {
                val id = try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context).id
                } catch (e: Exception) {
                    // Any Exception from the lookup counts the same as having no id.
                    null
                }
                // A null id and a failed lookup both give NO_ADVERTISING_ID, so the callback
                // always gets a non-null string.
                callback(id ?: NO_ADVERTISING_ID)
            }.start()
        }
    }
}

/** The event's attributes without null values. */
internal fun Event.getAttributes(): Map<String, Any>? =
    attributes?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap()
