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
    private val delegate: Logger = LoggerFactory.getLogger(loggedClass)
    private val fallback = delegateFactory?.createDelegate(loggedClass)

    override fun getName(): String = loggedClass.name

    override fun isTraceEnabled() = delegate.isTraceEnabled

    override fun isTraceEnabled(marker: Marker?) = delegate.isTraceEnabled(marker)

    override fun trace(message: String?) = fallback?.trace(message) ?: delegate.trace(message)

    override fun trace(
        format: String?,
        arg: Any?,
    ): Unit = fallback?.trace(format, arg) ?: delegate.trace(format, arg)

    override fun trace(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.trace(format, arg1, arg2) ?: delegate.trace(format, arg1, arg2)

    override fun trace(
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.trace(format, *arguments) ?: delegate.trace(format, *arguments)

    override fun trace(
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.trace(msg, t) ?: delegate.trace(msg, t)

    override fun trace(
        marker: Marker?,
        msg: String?,
    ): Unit = fallback?.trace(marker, msg) ?: delegate.trace(marker, msg)

    override fun trace(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = fallback?.trace(marker, format, arg) ?: delegate.trace(marker, format, arg)

    override fun trace(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.trace(marker, format, arg1, arg2) ?: delegate.trace(marker, format, arg1, arg2)

    override fun trace(
        marker: Marker?,
        format: String?,
        vararg argArray: Any?,
    ): Unit = fallback?.trace(marker, format, *argArray) ?: delegate.trace(marker, format, *argArray)

    override fun trace(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.trace(marker, msg, t) ?: delegate.trace(marker, msg, t)

    override fun isDebugEnabled() = delegate.isDebugEnabled

    override fun isDebugEnabled(marker: Marker?) = delegate.isDebugEnabled(marker)

    override fun debug(msg: String?) = fallback?.debug(msg) ?: delegate.debug(msg)

    override fun debug(
        format: String?,
        arg: Any?,
    ): Unit = fallback?.debug(format, arg) ?: delegate.debug(format, arg)

    override fun debug(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.debug(format, arg1, arg2) ?: delegate.debug(format, arg1, arg2)

    override fun debug(
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.debug(format, *arguments) ?: delegate.debug(format, *arguments)

    override fun debug(
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.debug(msg, t) ?: delegate.debug(msg, t)

    override fun debug(
        marker: Marker?,
        msg: String?,
    ): Unit = fallback?.debug(marker, msg) ?: delegate.debug(marker, msg)

    override fun debug(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = fallback?.debug(marker, format, arg) ?: delegate.debug(marker, format, arg)

    override fun debug(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.debug(marker, format, arg1, arg2) ?: delegate.debug(marker, format, arg1, arg2)

    override fun debug(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.debug(marker, format, *arguments) ?: delegate.debug(marker, format, *arguments)

    override fun debug(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.debug(marker, msg, t) ?: delegate.debug(marker, msg, t)

    override fun isInfoEnabled() = delegate.isInfoEnabled

    override fun isInfoEnabled(marker: Marker?) = delegate.isInfoEnabled(marker)

    override fun info(msg: String?) = fallback?.info(msg) ?: delegate.info(msg)

    override fun info(
        format: String?,
        arg: Any?,
    ): Unit = fallback?.info(format, arg) ?: delegate.info(format, arg)

    override fun info(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.info(format, arg1, arg2) ?: delegate.info(format, arg1, arg2)

    override fun info(
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.info(format, *arguments) ?: delegate.info(format, *arguments)

    override fun info(
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.info(msg, t) ?: delegate.info(msg, t)

    override fun info(
        marker: Marker?,
        msg: String?,
    ): Unit = fallback?.info(marker, msg) ?: delegate.info(marker, msg)

    override fun info(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = fallback?.info(marker, format, arg) ?: delegate.info(marker, format, arg)

    override fun info(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.info(marker, format, arg1, arg2) ?: delegate.info(marker, format, arg1, arg2)

    override fun info(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.info(marker, format, *arguments) ?: delegate.info(marker, format, *arguments)

    override fun info(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.info(marker, msg, t) ?: delegate.info(marker, msg, t)

    override fun isWarnEnabled() = delegate.isWarnEnabled

    override fun isWarnEnabled(marker: Marker?) = delegate.isWarnEnabled(marker)

    override fun warn(msg: String?) = fallback?.warn(msg) ?: delegate.warn(msg)

    override fun warn(
        format: String?,
        arg: Any?,
    ): Unit = fallback?.warn(format, arg) ?: delegate.warn(format, arg)

    override fun warn(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.warn(format, arg1, arg2) ?: delegate.warn(format, arg1, arg2)

    override fun warn(
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.warn(format, *arguments) ?: delegate.warn(format, *arguments)

    override fun warn(
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.warn(msg, t) ?: delegate.warn(msg, t)

    override fun warn(
        marker: Marker?,
        msg: String?,
    ): Unit = fallback?.warn(marker, msg) ?: delegate.warn(marker, msg)

    override fun warn(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = fallback?.warn(marker, format, arg) ?: delegate.warn(marker, format, arg)

    override fun warn(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.warn(marker, format, arg1, arg2) ?: delegate.warn(marker, format, arg1, arg2)

    override fun warn(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.warn(marker, format, *arguments) ?: delegate.warn(marker, format, *arguments)

    override fun warn(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.warn(marker, msg, t) ?: delegate.warn(marker, msg, t)

    override fun isErrorEnabled() = delegate.isErrorEnabled

    override fun isErrorEnabled(marker: Marker?) = delegate.isErrorEnabled(marker)

    override fun error(msg: String?) = fallback?.error(msg) ?: delegate.error(msg)

    override fun error(
        format: String?,
        arg: Any?,
    ): Unit = fallback?.error(format, arg) ?: delegate.error(format, arg)

    override fun error(
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.error(format, arg1, arg2) ?: delegate.error(format, arg1, arg2)

    override fun error(
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.error(format, *arguments) ?: delegate.error(format, *arguments)

    override fun error(
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.error(msg, t) ?: delegate.error(msg, t)

    override fun error(
        marker: Marker?,
        msg: String?,
    ): Unit = fallback?.error(marker, msg) ?: delegate.error(marker, msg)

    override fun error(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ): Unit = fallback?.error(marker, format, arg) ?: delegate.error(marker, format, arg)

    override fun error(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ): Unit = fallback?.error(marker, format, arg1, arg2) ?: delegate.error(marker, format, arg1, arg2)

    override fun error(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ): Unit = fallback?.error(marker, format, *arguments) ?: delegate.error(marker, format, *arguments)

    override fun error(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ): Unit = fallback?.error(marker, msg, t) ?: delegate.error(marker, msg, t)
}
