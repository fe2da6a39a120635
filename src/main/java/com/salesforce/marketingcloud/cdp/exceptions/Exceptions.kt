/*
 * RuntimeException marks a broken database, while QueueEventConversionException carries the id,
 * possibly null, of an event that could not be converted.
 */
package com.salesforce.marketingcloud.cdp.exceptions

class CorruptDatabaseException(message: String) : RuntimeException(message)

class QueueEventConversionException(val eventId: String?, message: String?) : Exception(message)
