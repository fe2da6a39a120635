/*
 * Converts SDK events into ENGAGEMENT-category events. mapToEngagementEvents sends orders, catalog
 * objects and carts to their own converters and passes every other event through as a custom
 * event. Construction goes through create, which returns null when the Event constructor throws
 * IllegalArgumentException, and the converters drop those nulls instead of failing. Order and cart
 * conversions emit one parent event followed by one event per line item, and each item carries the
 * parent's id. Nested attribute maps are flattened with a prefix before they are merged.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.flattenCamelCase
import com.salesforce.marketingcloud.sfmcsdk.components.events.CartEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.CatalogEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.LineItem
import com.salesforce.marketingcloud.sfmcsdk.components.events.OrderEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event as MCEvent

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
        fun create(
            eventType: String,
            attributes: Map<String, Any?>? = null,
            isPII: Boolean = false,
            identity: String? = null
        ): Event? {
            // Only IllegalArgumentException is caught, so any other exception from the Event
            // constructor still reaches the caller.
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

fun orderEventToCDPEvents(orderEvent: OrderEvent): List<Event> {
    val order = orderEvent.order
    // With map addition the right-hand map wins, so the fixed keys such as orderId overwrite any
    // flattened attribute that has the same key.
    val cdpOrderEvent = EngagementEvent.create(
        "order",
        order.attributes.flattenCamelCase("attribute")
                + mapOf(
            "interactionName" to orderEvent.name(),
            "orderId" to order.id,
            "orderCurrency" to order.currency,
            "orderTotalValue" to order.totalValue
        ),
        false,
        orderEvent.id
    )
    // If the order event itself is rejected, its line items are still emitted, with orderEventId
    // set to null.
    return listOfNotNull(
        cdpOrderEvent
    ) + order.lineItems.map {
        EngagementEvent.create(
            "orderItem",
            it.getLineItemFields() + mapOf(
                "orderEventId" to cdpOrderEvent?.id
            )
        )
    }.filterNotNull()
}

fun catalogObjectEventToCDPEvents(catalogObjectEvent: CatalogEvent): List<Event> {
    val catalogObject = catalogObjectEvent.catalogObject
    return listOfNotNull(
        EngagementEvent.create(
            "catalog",
            catalogObject.attributes.flattenCamelCase("attribute")
                    + catalogObject.relatedCatalogObjects.flattenCamelCase("relatedCatalogObject")
                    + mapOf(
                "interactionName" to catalogObjectEvent.name(),
                "id" to catalogObject.id,
                "type" to catalogObject.type
            ),
            false,
            catalogObjectEvent.id
        )
    )
}

/**
 * Unlike orders, the cart event carries only its interaction name, and line item details appear
 * only in the cartItem events.
 */
fun cartEventToCDPEvents(cartEvent: CartEvent): List<Event> {
    val cdpCartEvent =
        EngagementEvent.create(
            "cart",
            mapOf(
                "interactionName" to cartEvent.name()
            ),
            false,
            cartEvent.id
        )
    return listOfNotNull(
        cdpCartEvent
    ) + cartEvent.lineItems.map {
        EngagementEvent.create(
            "cartItem",
            it.getLineItemFields() + mapOf(
                "cartEventId" to cdpCartEvent?.id
            )
        )
    }.filterNotNull()
}

/**
 * The elvis return leaves the whole function, so a rejected custom event yields an empty list
 * rather than a list that holds null.
 */
fun customEngagementEventToCDPEvents(event: MCEvent): List<Event> {
    return listOf(
        EngagementEvent.create(
            event.name(),
            event.attributes().flattenCamelCase(),
            false,
            event.id
        ) ?: return emptyList()
    )
}

/**
 * Flattened attributes are added last, so a flattened key equal to one of these fixed fields would
 * replace that field.
 */
private fun LineItem.getLineItemFields(): Map<String, Any?> {
    return mapOf(
        "catalogObjectType" to this.catalogObjectType,
        "catalogObjectId" to this.catalogObjectId,
        "quantity" to this.quantity,
        "price" to this.price,
        "currency" to this.currency,
    ) + this.attributes.flattenCamelCase("attribute")
}

/**
 * Any event that is not an order, catalog or cart event falls through to the custom conversion,
 * which uses the event's own name as its type.
 */
fun mapToEngagementEvents(event: MCEvent): List<Event> {
    return when (event) {
        is OrderEvent -> orderEventToCDPEvents(event)
        is CatalogEvent -> catalogObjectEventToCDPEvents(event)
        is CartEvent -> cartEventToCDPEvents(event)
        else -> customEngagementEventToCDPEvents(event)
    }
}
