/*
 * Defines the profile-category event and the builders that turn an SDK identity event into profile
 * events. mapToProfileEvents reads the moduleIdentities attribute: a push module profileId yields
 * a partyIdentification event, and a non-empty CDP customProperties.attributes object yields
 * email, phone, address and identity events. Each builder returns null when its input is missing
 * or creation fails, and the nulls are dropped from the final list.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.flattenCamelCase
import com.salesforce.marketingcloud.cdp.getNonBlankStringOrNull
import com.salesforce.marketingcloud.cdp.getStringOrNull
import com.salesforce.marketingcloud.cdp.isNotEmpty
import com.salesforce.marketingcloud.cdp.toBooleanInt
import com.salesforce.marketingcloud.cdp.toMap
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier

import org.json.JSONException
import org.json.JSONObject

import com.salesforce.marketingcloud.sfmcsdk.components.events.Event as SdkEvent

/**
 * The constructor is private, so instances come only from create, which turns an
 * IllegalArgumentException during construction into null.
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
                null
            }
    }
}

internal fun getContactPointAddressEvent(json: JSONObject): Event? {
    val requiredAddressAttributes = setOf("addressLine1", "city", "stateProvince", "postalCode", "country")
    val optionalAddressAttributes = setOf("addressLine2", "addressLine3", "addressLine4")

    // A missing required attribute means no address event is produced.
    val addressMap = requiredAddressAttributes.associate { attribute ->
        try {
            // The return inside associate exits getContactPointAddressEvent itself, because
            // org.json getString throws on a missing key; one absent key, such as postalCode, ends
            // the whole call.
            attribute to json.getString(attribute)
        } catch (e: JSONException) {
            return null
        }
    }

    val optionalAddressMap = optionalAddressAttributes.associateWith { attribute ->
        json.getStringOrNull(attribute)
    }

    // Optional lines with null values are dropped, so an input with only addressLine2 adds just
    // that key to the five required ones.
    val flattenedAddress = addressMap + (optionalAddressMap.filter { it.value != null } as Map<String, String>)

    return ProfileEvent.create("contactPointAddress", flattenedAddress)
}

internal fun getContactPointEmailEvent(json: JSONObject): Event? = json.getStringOrNull("email")?.let {
    ProfileEvent.create("contactPointEmail", mapOf("email" to it))
}

internal fun getContactPointPhoneEvent(json: JSONObject): Event? = json.getStringOrNull("phoneNumber")?.let {
    ProfileEvent.create("contactPointPhone", mapOf("phoneNumber" to it))
}

/**
 * The CDP attributes are flattened with flattenCamelCase, then isAnonymous is replaced by
 * toBooleanInt of its string value, and the SDK event id becomes the event id.
 */
internal fun getIdentityEvent(json: JSONObject, id: String? = null) = ProfileEvent.create(
    "identity",
    (json.toMap().flattenCamelCase()) +
            mapOf("isAnonymous" to json.getStringOrNull("isAnonymous").toBooleanInt()),
    id
)

internal fun getPartyIdentification(moduleIdentities: JSONObject?): Event? {
    // The push module is looked up under the lowercase name of the PUSH enum constant.
    val pushModule = moduleIdentities?.optJSONObject(ModuleIdentifier.PUSH.name.lowercase())
    val profileId = pushModule?.getNonBlankStringOrNull("profileId")
    // userId comes from the profileId, while IDName and IDType are fixed values.
    return if (profileId != null) {
        ProfileEvent.create(
            "partyIdentification",
            mapOf(
                "userId" to profileId,
                "IDName" to "MC Subscriber Key",
                "IDType" to "Person Identifier"
            )
        )
    } else {
        null
    }
}

fun mapToProfileEvents(event: SdkEvent): List<Event> {
    // A missing or non-JSONObject moduleIdentities becomes null, and the function then returns an
    // empty list.
    val moduleIdentities = event.attributes().get("moduleIdentities") as? JSONObject
    val events = mutableListOf<Event?>(
        getPartyIdentification(moduleIdentities)
    )

    moduleIdentities?.optJSONObject(ModuleIdentifier.CDP.name.lowercase())
        ?.optJSONObject("customProperties")
        ?.optJSONObject("attributes")
        ?.takeIf { it.isNotEmpty() }
        ?.let { cdpModuleAttributes ->
            events.addAll(
                listOf(
                    getContactPointEmailEvent(cdpModuleAttributes),
                    getContactPointPhoneEvent(cdpModuleAttributes),
                    getContactPointAddressEvent(cdpModuleAttributes),
                    getIdentityEvent(cdpModuleAttributes, event.id)
                )
            )
        }

    return events.filterNotNull()
}
