package com.salesforce.marketingcloud.cdp.events

class EngagementEvent private constructor(
    eventType: String,
    attributes: Map<String, Any?>? = null,
    isPII: Boolean = false,
    identity: String? = null
) : Event(
    eventType,
    attributes,
    isPII,
    identity
) {

    override val category: Event.Category = Event.Category.ENGAGEMENT

    companion object {
        /**
         * An IllegalArgumentException thrown while building the event becomes null, so callers
         * must expect no event. Other exceptions still propagate.
         */
        fun create(
            eventType: String,
            attributes: Map<String, Any?>? = null,
            isPII: Boolean = false,
            identity: String? = null
        ): Event? {
            return try {
                EngagementEvent(
                    eventType,
                    attributes,
                    isPII,
                    identity
                )
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
