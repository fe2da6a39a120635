// Stand-in for the host SDK's logging types (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.components.logging

enum class LogLevel { DEBUG, WARN, ERROR, NONE }

fun interface LogListener {
    fun out(level: LogLevel, tag: String, message: String, throwable: Throwable?)
}
