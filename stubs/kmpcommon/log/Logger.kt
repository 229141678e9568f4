// Stand-in for kmpcommon's Logger (the maker's own common library, which no registry serves):
// only the members this project calls, printing each line for real.
package kmpcommon.log

/** A named logger that prints each message, with its level and name, through [output]. */
class Logger(
  private val name: String,
  private val output: (String) -> Unit = { System.err.println(it) },
) {
  /** Message severity. */
  enum class Level { DEBUG, WARN }

  /** A child logger whose name is this one's plus [name]; it prints through the same output. */
  fun fork(name: String): Logger = Logger("${this.name}/$name", output)

  fun debug(message: () -> String) = log(Level.DEBUG, message())

  fun log(level: Level, message: String, throwable: Throwable? = null) {
    output("$level $name: $message" + (throwable?.let { " ($it)" } ?: ""))
  }
}
