// Stand-in for the host IDE's logging: named loggers that print to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }

/** Prints messages at or above the level of the system property `fleet.log.level` (default INFO). */
class KLogger(val name: String) {
  private fun enabled(level: LogLevel) = level >= threshold

  fun log(level: LogLevel, t: Throwable?, message: () -> Any?) {
    if (!enabled(level)) return
    System.err.println("[${level.name}] ${name.substringAfterLast('.')}: ${message()}")
    t?.printStackTrace()
  }

  fun trace(message: () -> Any?) = log(LogLevel.TRACE, null, message)
  fun debug(message: () -> Any?) = log(LogLevel.DEBUG, null, message)
  fun info(message: () -> Any?) = log(LogLevel.INFO, null, message)
  fun warn(message: () -> Any?) = log(LogLevel.WARN, null, message)
  fun warn(t: Throwable?, message: () -> Any?) = log(LogLevel.WARN, t, message)
  fun error(message: () -> Any?) = log(LogLevel.ERROR, null, message)
  fun error(t: Throwable?, message: () -> Any?) = log(LogLevel.ERROR, t, message)

  companion object {
    private val threshold: LogLevel =
      System.getProperty("fleet.log.level")?.let { runCatching { LogLevel.valueOf(it.uppercase()) }.getOrNull() } ?: LogLevel.INFO
  }
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(name)
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.java.name)
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)

/** A logger named after the file or class where the (empty) lambda is written. */
fun logger(site: () -> Unit): KLogger = KLoggers.logger(site::class.java.name.substringBefore('$'))
