/*
 * Implements the SLF4J Logger interface for one class by forwarding every logging call to one of
 * two underlying loggers. At construction it always gets the class's own SLF4J logger. When a
 * delegate factory is supplied, it also asks that factory for a second logger for the same class.
 * Each trace, debug, info, warn and error overload passes its arguments unchanged to the factory's
 * logger if there is one, and to the class's own logger otherwise, so a call reaches exactly one
 * of them. The level checks and the name never consult the factory's logger.
 */
package app.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker

/**
 * Logger for [loggedClass]: each call goes to the logger made by the factory when there is one,
 * otherwise to the class's own logger.
 */
class ClassLogger<T : Any>(
    val loggedClass: Class<T>,
    delegateFactory: DelegateFactory?,
) : Logger {
    /**
     * Created for every instance, even when a delegate exists, because all the level checks below
     * read from it. A delegate therefore never changes what those checks report.
     */
    private val ownLogger: Logger = LoggerFactory.getLogger(loggedClass)
    /**
     * Null when no factory was passed, which makes every logging overload fall through to
     * ownLogger. It is computed once here, so the choice of target is fixed for the lifetime of
     * this instance.
     */
    private val factoryLogger = delegateFactory?.createDelegate(loggedClass)

    /**
     * Reports the class name no matter which logger actually receives the messages.
     */
    override fun getName(): String = loggedClass.name

    /**
     * Answers from ownLogger's configuration only. Callers that guard a trace call with this check
     * follow the class logger's level even when the output goes to the delegate.
     */
    override fun isTraceEnabled() = ownLogger.isTraceEnabled

    override fun isTraceEnabled(marker: Marker?) = ownLogger.isTraceEnabled(marker)

    /**
     * With a delegate, factoryLogger?.trace(message) evaluates to Unit, which is non-null, so the
     * right side of ?: is skipped. With no delegate, the safe call yields null and ownLogger.trace
     * runs. For example, if the factory is present, there is one call to the delegate and none to
     * ownLogger. Every logging overload below repeats this pattern.
     */
    override fun trace(message: String?) = factoryLogger?.trace(message) ?: ownLogger.trace(message)

    override fun trace(
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.trace(format, arg) ?: ownLogger.trace(format, arg)

    override fun trace(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.trace(format, arg1, arg2) ?: ownLogger.trace(format, arg1, arg2)

    /**
     * The spread operator passes the caller's array on as the varargs. Without it, the whole array
     * would be wrapped as a single element and would fill only the first placeholder.
     */
    override fun trace(
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.trace(format, *arguments) ?: ownLogger.trace(format, *arguments)

    /**
     * The Throwable is handed on in the same position, so whichever logger is chosen treats it as
     * the exception to report rather than as a format argument.
     */
    override fun trace(
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.trace(msg, t) ?: ownLogger.trace(msg, t)

    /**
     * Marker overloads forward the marker unchanged, including null, and leave any marker handling
     * to the chosen logger.
     */
    override fun trace(
        marker: Marker?,
        msg: String?,
    ): Unit = factoryLogger?.trace(marker, msg) ?: ownLogger.trace(marker, msg)

    override fun trace(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.trace(marker, format, arg) ?: ownLogger.trace(marker, format, arg)

    override fun trace(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.trace(marker, format, arg1, arg2) ?: ownLogger.trace(marker, format, arg1, arg2)

    /**
     * The marker stays first and the spread array follows the format, matching the SLF4J overload
     * with the same parameter order.
     */
    override fun trace(
        marker: Marker?,
        format: String?,
        vararg argArray: Any?,
    ): Unit = factoryLogger?.trace(marker, format, *argArray) ?: ownLogger.trace(marker, format, *argArray)

    override fun trace(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.trace(marker, msg, t) ?: ownLogger.trace(marker, msg, t)

    /**
     * As with trace, whether debug is enabled is decided by ownLogger alone.
     */
    override fun isDebugEnabled() = ownLogger.isDebugEnabled

    override fun isDebugEnabled(marker: Marker?) = ownLogger.isDebugEnabled(marker)

    /**
     * Uses the same delegate-or-own choice as trace(message). The Unit return type is inferred
     * from either branch of the elvis expression.
     */
    override fun debug(msg: String?) = factoryLogger?.debug(msg) ?: ownLogger.debug(msg)

    override fun debug(
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.debug(format, arg) ?: ownLogger.debug(format, arg)

    override fun debug(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.debug(format, arg1, arg2) ?: ownLogger.debug(format, arg1, arg2)

    /**
     * The spread is needed here for the same reason as in the trace varargs overload.
     */
    override fun debug(
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.debug(format, *arguments) ?: ownLogger.debug(format, *arguments)

    override fun debug(
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.debug(msg, t) ?: ownLogger.debug(msg, t)

    override fun debug(
        marker: Marker?,
        msg: String?,
    ): Unit = factoryLogger?.debug(marker, msg) ?: ownLogger.debug(marker, msg)

    override fun debug(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.debug(marker, format, arg) ?: ownLogger.debug(marker, format, arg)

    override fun debug(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.debug(marker, format, arg1, arg2) ?: ownLogger.debug(marker, format, arg1, arg2)

    override fun debug(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.debug(marker, format, *arguments) ?: ownLogger.debug(marker, format, *arguments)

    override fun debug(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.debug(marker, msg, t) ?: ownLogger.debug(marker, msg, t)

    /**
     * Whether info is enabled comes from ownLogger, not from the delegate.
     */
    override fun isInfoEnabled() = ownLogger.isInfoEnabled

    override fun isInfoEnabled(marker: Marker?) = ownLogger.isInfoEnabled(marker)

    /**
     * Without a declared return type, this still resolves to Unit, because both the safe call and
     * the fallback produce Unit when they run.
     */
    override fun info(msg: String?) = factoryLogger?.info(msg) ?: ownLogger.info(msg)

    override fun info(
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.info(format, arg) ?: ownLogger.info(format, arg)

    override fun info(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.info(format, arg1, arg2) ?: ownLogger.info(format, arg1, arg2)

    /**
     * The caller's array is spread again, so each element fills its own placeholder in the format.
     */
    override fun info(
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.info(format, *arguments) ?: ownLogger.info(format, *arguments)

    override fun info(
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.info(msg, t) ?: ownLogger.info(msg, t)

    override fun info(
        marker: Marker?,
        msg: String?,
    ): Unit = factoryLogger?.info(marker, msg) ?: ownLogger.info(marker, msg)

    override fun info(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.info(marker, format, arg) ?: ownLogger.info(marker, format, arg)

    override fun info(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.info(marker, format, arg1, arg2) ?: ownLogger.info(marker, format, arg1, arg2)

    override fun info(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.info(marker, format, *arguments) ?: ownLogger.info(marker, format, *arguments)

    override fun info(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.info(marker, msg, t) ?: ownLogger.info(marker, msg, t)

    /**
     * Like every other level check here, the warn checks ignore factoryLogger.
     */
    override fun isWarnEnabled() = ownLogger.isWarnEnabled

    override fun isWarnEnabled(marker: Marker?) = ownLogger.isWarnEnabled(marker)

    override fun warn(msg: String?) = factoryLogger?.warn(msg) ?: ownLogger.warn(msg)

    override fun warn(
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.warn(format, arg) ?: ownLogger.warn(format, arg)

    override fun warn(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.warn(format, arg1, arg2) ?: ownLogger.warn(format, arg1, arg2)

    /**
     * The array is spread in the same way as the other varargs overloads, so a caller passing
     * three or more arguments gets them as separate values.
     */
    override fun warn(
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.warn(format, *arguments) ?: ownLogger.warn(format, *arguments)

    override fun warn(
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.warn(msg, t) ?: ownLogger.warn(msg, t)

    override fun warn(
        marker: Marker?,
        msg: String?,
    ): Unit = factoryLogger?.warn(marker, msg) ?: ownLogger.warn(marker, msg)

    override fun warn(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.warn(marker, format, arg) ?: ownLogger.warn(marker, format, arg)

    override fun warn(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.warn(marker, format, arg1, arg2) ?: ownLogger.warn(marker, format, arg1, arg2)

    override fun warn(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.warn(marker, format, *arguments) ?: ownLogger.warn(marker, format, *arguments)

    override fun warn(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.warn(marker, msg, t) ?: ownLogger.warn(marker, msg, t)

    /**
     * Whether error is enabled is read from ownLogger only, even when errors are written to the
     * delegate.
     */
    override fun isErrorEnabled() = ownLogger.isErrorEnabled

    override fun isErrorEnabled(marker: Marker?) = ownLogger.isErrorEnabled(marker)

    override fun error(msg: String?) = factoryLogger?.error(msg) ?: ownLogger.error(msg)

    override fun error(
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.error(format, arg) ?: ownLogger.error(format, arg)

    override fun error(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.error(format, arg1, arg2) ?: ownLogger.error(format, arg1, arg2)

    /**
     * The spread keeps the arguments separate for whichever logger is chosen.
     */
    override fun error(
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.error(format, *arguments) ?: ownLogger.error(format, *arguments)

    override fun error(
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.error(msg, t) ?: ownLogger.error(msg, t)

    override fun error(
        marker: Marker?,
        msg: String?,
    ): Unit = factoryLogger?.error(marker, msg) ?: ownLogger.error(marker, msg)

    override fun error(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = factoryLogger?.error(marker, format, arg) ?: ownLogger.error(marker, format, arg)

    override fun error(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = factoryLogger?.error(marker, format, arg1, arg2) ?: ownLogger.error(marker, format, arg1, arg2)

    override fun error(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = factoryLogger?.error(marker, format, *arguments) ?: ownLogger.error(marker, format, *arguments)

    /**
     * This is the final overload and follows the same rule as the rest: the delegate takes
     * precedence, so an error with a marker and a throwable is written exactly once.
     */
    override fun error(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = factoryLogger?.error(marker, msg, t) ?: ownLogger.error(marker, msg, t)
}
