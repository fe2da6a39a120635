package com.salesforce.marketingcloud.cdp.events

/**
 * The private constructor forces construction through create, which returns null instead of
 * throwing.
 */
class ProfileEvent private constructor(eventType: String, attributes: Map<String, Any>? = null, eventId: String? = null):
    Event(eventType, attributes, eventId = eventId) {

    override val category: Category = Category.PROFILE

    companion object {
        /**
         * Used to create a new instance of a [ProfileEvent].
         * @param eventType Type of the event.
         * @param attributes Any additional info that explains the event.
         * @return Instance of [Event] if created properly, null otherwise.
         */
        fun create(eventType: String, attributes: Map<String, Any>? = null, eventId: String? = null): Event? =
            try {
                ProfileEvent(eventType, attributes, eventId)
            } catch (e: IllegalArgumentException) {
                // Callers get null when the Event constructor rejects its arguments with
                // IllegalArgumentException.
                null
            }
    }
}
