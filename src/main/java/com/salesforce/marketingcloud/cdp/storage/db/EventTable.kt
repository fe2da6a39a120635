/*
 * Defines the events table that holds queued events. event_id is the primary key, so storing the
 * same id twice conflicts. failed_attempts starts at 0 and request_id may be null, while every
 * other column is required. IF NOT EXISTS lets the create statement run on every open without
 * failing once the table exists.
 */
package com.salesforce.marketingcloud.cdp.storage.db

/** The queue of events waiting for upload. */
internal object EventTable : Table() {
    override val name: String = "events"
    override val tag: String = "~!EventTable"
    /**
     * Lists the columns in the order they are created below.
     */
    override val allColumns: List<String> =
        listOf("event_id", "priority", "enc_payload", "created_date", "category", "failed_attempts", "request_id")
    override val createStatements: String = "CREATE TABLE IF NOT EXISTS $name (" +
        "event_id TEXT PRIMARY KEY, " +
        "priority INTEGER NOT NULL, " +
        "enc_payload TEXT NOT NULL, " +
        "created_date TEXT NOT NULL, " +
        "category TEXT NOT NULL, " +
        "failed_attempts INTEGER NOT NULL DEFAULT 0, " +
        "request_id TEXT)"
}
