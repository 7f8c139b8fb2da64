package app.core

/**
 * Loads the current value of a flag.
 */
interface FlagValueSource {
    fun value(): Any
}
