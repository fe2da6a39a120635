/*
 * Turns log calls into text lines kept per logger name. Each level method passes its message and
 * arguments to dispatch, which applies slf4j's placeholder formatting and appends "LEVEL message"
 * to a SinkBuffer. All buffers store their lines in one static map keyed by name, so buffers
 * created separately with the same name read and write the same list. The enabled flag is global
 * and checked on every call.
 */
package app.logging

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.helpers.MessageFormatter

/** Formats each message with its arguments and keeps it in the logger's sink while enabled. */
object LogDispatcher {
    /**
     * Volatile, so a change made on one thread is seen by loggers on every other thread.
     */
    @Volatile
    var enabled: Boolean = true

    fun isEnabled(): Boolean = enabled

    fun trace(sink: SinkBuffer, msg: String?, vararg args: Any?) = dispatch(sink, "TRACE", msg, args)
    fun debug(sink: SinkBuffer, msg: String?, vararg args: Any?) = dispatch(sink, "DEBUG", msg, args)
    fun info(sink: SinkBuffer, msg: String?, vararg args: Any?) = dispatch(sink, "INFO", msg, args)
    fun warn(sink: SinkBuffer, msg: String?, vararg args: Any?) = dispatch(sink, "WARN", msg, args)
    fun error(sink: SinkBuffer, msg: String?, vararg args: Any?) = dispatch(sink, "ERROR", msg, args)

    private fun dispatch(sink: SinkBuffer, level: String, msg: String?, args: Array<out Any?>) {
        if (!enabled) return
        // arrayFormat fills the {} in order, and a final Throwable left without a placeholder
        // becomes formatted.throwable; "{} of {}" with 1 and 2 gives "1 of 2".
        val formatted = MessageFormatter.arrayFormat(msg, args)
        // The throwable is appended through toString, as in "ERROR failed
        // java.lang.IllegalStateException: boom".
        sink.add("$level ${formatted.message}" + (formatted.throwable?.let { " $it" } ?: ""))
    }
}

/** The captured lines of one logger name; every buffer of that name shares them. */
class SinkBuffer(val name: String) {
    fun add(line: String) {
        // getOrPut on the concurrent map creates the list once per name, and CopyOnWriteArrayList
        // lets adds run while another thread copies the list.
        LINES.getOrPut(name) { CopyOnWriteArrayList() }.add(line)
    }

    companion object {
        private val LINES = ConcurrentHashMap<String, MutableList<String>>()

        /**
         * toList copies, so later adds do not change a list already returned; an unknown name
         * gives an empty list.
         */
        fun read(name: String): List<String> = LINES[name]?.toList() ?: emptyList()
    }
}

/** Makes the logger that a [ClassLogger] sends to instead of the class's own. */
fun interface DelegateFactory {
    /**
     * Returning null makes ClassLogger fall back to the class's own logger, as LibraryTest checks.
     */
    fun createDelegate(loggedClass: Class<*>): org.slf4j.Logger?
}
