/*
 * Filters, masks and forwards the module's log lines. d, w and e pass a lazy message to log, which
 * builds the message only when a listener is set and the level passes. The three settings are
 * volatile, so a change made on one thread applies to the next call on any other thread.
 */
package com.salesforce.marketingcloud.cdp.logging

import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener

/**
 * The module's log: messages at or above [logLevel] go to [listener], each of [redactedValues]
 * masked.
 */
internal object CdpLogger {
    @Volatile var logLevel: LogLevel = LogLevel.NONE
    @Volatile var listener: LogListener? = null
    @Volatile var redactedValues: List<String> = emptyList()

    fun d(tag: String, message: () -> String) = log(LogLevel.DEBUG, tag, null, message)

    fun w(tag: String, message: () -> String) = log(LogLevel.WARN, tag, null, message)

    fun e(tag: String, throwable: Throwable? = null, message: () -> String) = log(LogLevel.ERROR, tag, throwable, message)

    private fun log(level: LogLevel, tag: String, throwable: Throwable?, message: () -> String) {
        // With no listener the method returns before the message lambda runs.
        val out = listener ?: return
        if (level < logLevel) return
        // Empty values are skipped because replacing "" would insert the marker between every
        // character; with ["abc"], "id abc" becomes "id [redacted]", and values are applied in
        // list order.
        val text = redactedValues.filter { it.isNotEmpty() }.fold(message()) { acc, value -> acc.replace(value, REDACTED) }
        // The throwable is passed on unmasked.
        out.out(level, tag, text, throwable)
    }

    private const val REDACTED = "[redacted]"
}
