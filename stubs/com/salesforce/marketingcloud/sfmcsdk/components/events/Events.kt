// Stand-in for the host SDK's events (not served by any registry): the host publishes them, modules subscribe.
package com.salesforce.marketingcloud.sfmcsdk.components.events

import java.util.UUID

open class Event @JvmOverloads constructor(
    private val name: String,
    private val attributes: Map<String, Any?> = emptyMap(),
    val category: Category = Category.ENGAGEMENT,
) {
    val id: String = UUID.randomUUID().toString()

    fun name(): String = name
    fun attributes(): Map<String, Any?> = attributes

    enum class Category { ENGAGEMENT, IDENTITY }
}

class LineItem(
    val catalogObjectType: String,
    val catalogObjectId: String,
    val quantity: Int,
    val price: Double? = null,
    val currency: String? = null,
    val attributes: Map<String, Any?> = emptyMap(),
)

class Order(
    val id: String,
    val lineItems: List<LineItem>,
    val totalValue: Double? = null,
    val currency: String? = null,
    val attributes: Map<String, Any?> = emptyMap(),
)

class OrderEvent(name: String, val order: Order) : Event(name)

class CartEvent(name: String, val lineItems: List<LineItem>) : Event(name)

class CatalogObject(
    val type: String,
    val id: String,
    val attributes: Map<String, Any?> = emptyMap(),
    val relatedCatalogObjects: Map<String, List<String>> = emptyMap(),
)

class CatalogEvent(name: String, val catalogObject: CatalogObject) : Event(name)

fun interface EventSubscriber {
    fun onEventPublished(vararg events: Event)
}

class EventManager {
    private val subscribers = mutableSetOf<EventSubscriber>()

    @Synchronized
    fun subscribe(subscriber: EventSubscriber) {
        subscribers.add(subscriber)
    }

    @Synchronized
    fun unsubscribe(subscriber: EventSubscriber) {
        subscribers.remove(subscriber)
    }

    /** The host publishes events; every subscriber hears them. */
    fun publish(vararg events: Event) {
        synchronized(this) { subscribers.toList() }.forEach { it.onEventPublished(*events) }
    }
}
