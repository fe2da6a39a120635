/*
 * Implements the SLF4J Logger interface by sending every logging call, at all five levels and with
 * or without a marker, to the LogDispatcher method of the same level, together with this
 * instance's SinkBuffer. Each instance builds its own SinkBuffer from the name when it is
 * constructed, and the sink is passed along on every call. The level checks without a marker all
 * return the single answer of LogDispatcher.isEnabled(), while the checks with a marker always
 * return false. The marker is never read on any logging call, so marked and unmarked calls reach
 * the dispatcher in the same shape.
 */
package app.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker

/**
 * Custom SLF4J Logger that captures all log messages for a given name.
 *
 * @param loggerName The logger name.
 */
class NamedLogger(
    private val loggerName: String,
) : Logger {

    /**
     * Returns the constructor argument unchanged; the same string is used to build the sink.
     */
    override fun getName(): String = loggerName

    /**
     * Every level check without a marker takes its answer from one shared helper, so trace, debug,
     * info, warn and error are on or off together. A guard on isDebugEnabled() gives the same
     * result as a guard on isErrorEnabled().
     */
    override fun isDebugEnabled(): Boolean = isLevelEnabled()

    override fun isInfoEnabled(): Boolean = isLevelEnabled()

    override fun isTraceEnabled(): Boolean = isLevelEnabled()

    override fun isWarnEnabled(): Boolean = isLevelEnabled()

    override fun isErrorEnabled(): Boolean = isLevelEnabled()

    /** Markers are not supported. */
    override fun isDebugEnabled(marker: Marker?): Boolean = false

    /**
     * Returns false whatever the marker is and whatever LogDispatcher.isEnabled() says, while
     * info(marker, ...) below still forwards its message to the dispatcher.
     */
    override fun isInfoEnabled(marker: Marker?): Boolean = false

    override fun isTraceEnabled(marker: Marker?): Boolean = false

    override fun isWarnEnabled(marker: Marker?): Boolean = false

    override fun isErrorEnabled(marker: Marker?): Boolean = false

    // TRACE — core capture methods
    override fun trace(msg: String?) = LogDispatcher.trace(sink, msg)
    /**
     * msg is passed through without formatting, so any substitution of arg into msg happens inside
     * LogDispatcher, not here.
     */
    override fun trace(msg: String?, arg: Any?) = LogDispatcher.trace(sink, msg, arg)
    override fun trace(msg: String?, arg1: Any?, arg2: Any?) = LogDispatcher.trace(sink, msg, arg1, arg2)
    /**
     * The spread operator unpacks the vararg array, so LogDispatcher gets the elements as separate
     * varargs rather than one nested array. A call with no extra arguments passes zero of them.
     */
    override fun trace(msg: String?, vararg arguments: Any?) = LogDispatcher.trace(sink, msg, *arguments)
    /**
     * Kotlin picks this overload only when the argument's static type at the call site is
     * Throwable. An exception typed as Any? goes to the one-argument overload above instead.
     */
    override fun trace(msg: String?, t: Throwable?) = LogDispatcher.trace(sink, msg, t)

    // DEBUG — core capture methods
    override fun debug(msg: String?) = LogDispatcher.debug(sink, msg)
    override fun debug(msg: String?, arg: Any?) = LogDispatcher.debug(sink, msg, arg)
    override fun debug(msg: String?, arg1: Any?, arg2: Any?) = LogDispatcher.debug(sink, msg, arg1, arg2)
    override fun debug(msg: String?, vararg arguments: Any?) = LogDispatcher.debug(sink, msg, *arguments)
    override fun debug(msg: String?, t: Throwable?) = LogDispatcher.debug(sink, msg, t)

    // INFO — core capture methods
    override fun info(msg: String?) = LogDispatcher.info(sink, msg)
    override fun info(msg: String?, arg: Any?) = LogDispatcher.info(sink, msg, arg)
    override fun info(msg: String?, arg1: Any?, arg2: Any?) = LogDispatcher.info(sink, msg, arg1, arg2)
    override fun info(msg: String?, vararg arguments: Any?) = LogDispatcher.info(sink, msg, *arguments)
    override fun info(msg: String?, t: Throwable?) = LogDispatcher.info(sink, msg, t)

    // WARN — core capture methods
    override fun warn(msg: String?) = LogDispatcher.warn(sink, msg)
    override fun warn(msg: String?, arg: Any?) = LogDispatcher.warn(sink, msg, arg)
    override fun warn(msg: String?, arg1: Any?, arg2: Any?) = LogDispatcher.warn(sink, msg, arg1, arg2)
    override fun warn(msg: String?, vararg arguments: Any?) = LogDispatcher.warn(sink, msg, *arguments)
    override fun warn(msg: String?, t: Throwable?) = LogDispatcher.warn(sink, msg, t)

    // ERROR — core capture methods
    override fun error(msg: String?) = LogDispatcher.error(sink, msg)
    override fun error(msg: String?, arg: Any?) = LogDispatcher.error(sink, msg, arg)
    override fun error(msg: String?, arg1: Any?, arg2: Any?) = LogDispatcher.error(sink, msg, arg1, arg2)
    override fun error(msg: String?, vararg arguments: Any?) = LogDispatcher.error(sink, msg, *arguments)
    override fun error(msg: String?, t: Throwable?) = LogDispatcher.error(sink, msg, t)

    // TRACE — marker variants (marker-related arguments are dropped)
    override fun trace(marker: Marker?, msg: String?) = LogDispatcher.trace(sink, msg)
    /**
     * The marker is never read, and the call matches trace(msg, arg) exactly, so once dispatched a
     * marked message cannot be told apart from an unmarked one.
     */
    override fun trace(marker: Marker?, msg: String?, arg: Any?) = LogDispatcher.trace(sink, msg, arg)
    override fun trace(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) =
        LogDispatcher.trace(sink, msg, arg1, arg2)
    /**
     * The parameter is named argArray here rather than arguments, but it is spread the same way as
     * at the other levels.
     */
    override fun trace(marker: Marker?, msg: String?, vararg argArray: Any?) =
        LogDispatcher.trace(sink, msg, *argArray)
    override fun trace(marker: Marker?, msg: String?, t: Throwable?) =
        LogDispatcher.trace(sink, msg, t)

    // DEBUG — marker variants (marker-related arguments are dropped)
    override fun debug(marker: Marker?, msg: String?) = LogDispatcher.debug(sink, msg)
    override fun debug(marker: Marker?, msg: String?, arg: Any?) = LogDispatcher.debug(sink, msg, arg)
    override fun debug(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) =
        LogDispatcher.debug(sink, msg, arg1, arg2)
    override fun debug(marker: Marker?, msg: String?, vararg arguments: Any?) =
        LogDispatcher.debug(sink, msg, *arguments)
    override fun debug(marker: Marker?, msg: String?, t: Throwable?) =
        LogDispatcher.debug(sink, msg, t)

    // INFO — marker variants (marker-related arguments are dropped)
    override fun info(marker: Marker?, msg: String?) = LogDispatcher.info(sink, msg)
    override fun info(marker: Marker?, msg: String?, arg: Any?) = LogDispatcher.info(sink, msg, arg)
    override fun info(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) =
        LogDispatcher.info(sink, msg, arg1, arg2)
    override fun info(marker: Marker?, msg: String?, vararg arguments: Any?) =
        LogDispatcher.info(sink, msg, *arguments)
    override fun info(marker: Marker?, msg: String?, t: Throwable?) = LogDispatcher.info(sink, msg, t)

    // WARN — marker variants (marker-related arguments are dropped)
    override fun warn(marker: Marker?, msg: String?) = LogDispatcher.warn(sink, msg)
    override fun warn(marker: Marker?, msg: String?, arg: Any?) = LogDispatcher.warn(sink, msg, arg)
    override fun warn(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) =
        LogDispatcher.warn(sink, msg, arg1, arg2)
    override fun warn(marker: Marker?, msg: String?, vararg arguments: Any?) =
        LogDispatcher.warn(sink, msg, *arguments)
    override fun warn(marker: Marker?, msg: String?, t: Throwable?) = LogDispatcher.warn(sink, msg, t)

    // ERROR — marker variants (marker-related arguments are dropped)
    override fun error(marker: Marker?, msg: String?) = LogDispatcher.error(sink, msg)
    override fun error(marker: Marker?, msg: String?, arg: Any?) = LogDispatcher.error(sink, msg, arg)
    override fun error(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) =
        LogDispatcher.error(sink, msg, arg1, arg2)
    override fun error(marker: Marker?, msg: String?, vararg arguments: Any?) =
        LogDispatcher.error(sink, msg, *arguments)
    /**
     * With the marker dropped, this makes the same call as error(msg, t), so an exception logged
     * with a marker reaches the sink just like one logged without.
     */
    override fun error(marker: Marker?, msg: String?, t: Throwable?) = LogDispatcher.error(sink, msg, t)

    // Buffer that receives the captured messages for this logger name.
    private val sink: SinkBuffer = SinkBuffer(loggerName)

    // Logger obtained from the factory for the same name.
    private val backend: Logger = LoggerFactory.getLogger(loggerName)

    /**
     * Takes no level, so it returns the same result for every level check that calls it. The value
     * is fetched from LogDispatcher on each call and not stored here, so a change in the
     * dispatcher's state shows up at the next check.
     */
    private fun isLevelEnabled(): Boolean = LogDispatcher.isEnabled()
}
