/*
 * Helpers for the module: flattening nested attribute maps, null-aware reads from JSONObject, JSON
 * arrays of event ids, and ISO-8601 date text in UTC.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nested maps become camel-cased keys under the prefix: prefix "attribute" and key "size" give
 * "attributeSize". Null values are dropped.
 */
fun Map<String, Any?>.flattenCamelCase(prefix: String = ""): Map<String, Any> {
    val result = mutableMapOf<String, Any>()
    // With an empty prefix top-level keys keep their case: {"sku": "sku-1", "list": {"name":
    // "gifts"}} gives {"sku": "sku-1", "listName": "gifts"}; when two paths produce the same name,
    // the one met later wins.
    forEach { (key, value) ->
        val name = if (prefix.isEmpty()) key else prefix + key.replaceFirstChar { it.uppercaseChar() }
        when (value) {
            // Null values add nothing, and so does an empty nested map.
            null -> {}
            is Map<*, *> -> result.putAll((value as Map<String, Any?>).flattenCamelCase(name))
            else -> result[name] = value
        }
    }
    return result
}

/**
 * Checking has and isNull makes both a missing key and JSON null give null.
 */
fun JSONObject.getStringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

/**
 * A blank string such as " " also gives null.
 */
fun JSONObject.getNonBlankStringOrNull(key: String): String? = getStringOrNull(key)?.takeIf { it.isNotBlank() }

fun JSONObject.isNotEmpty(): Boolean = length() > 0

/** Nested objects become maps, JSON null becomes null. */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        // Only nested JSONObjects are converted; a JSONArray stays a JSONArray.
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        else -> value
    }
}

/**
 * Only "true", in any case, gives 1; null, "yes" or "1" give 0.
 */
fun String?.toBooleanInt(): Int = if (equals("true", ignoreCase = true)) 1 else 0

/**
 * Ids "a" and "b" become the text ["a","b"], which deserializeIds turns back into an array.
 */
internal fun serializeAnalyticItemIds(queueEvents: List<QueueEvent>): String =
    JSONArray(queueEvents.map { it.eventId }).toString()

internal fun deserializeIds(tag: String): Array<String> =
    JSONArray(tag).let { ids -> Array(ids.length()) { ids.getString(it) } }

/**
 * A new formatter on each call, since SimpleDateFormat holds parse state and is not thread-safe.
 */
private fun iso8601Format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    // UTC makes the literal 'Z' in the pattern correct.
    timeZone = TimeZone.getTimeZone("UTC")
}

fun Date.asISO8601(): String = iso8601Format().format(this)

/**
 * Text without the milliseconds part does not match the pattern and gives null instead of
 * throwing.
 */
fun String.fromISO8601ToDate(): Date? = try {
    iso8601Format().parse(this)
} catch (e: ParseException) {
    null
}
