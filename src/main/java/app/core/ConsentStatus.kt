package app.core

/**
 * A consent state and the one-character code that stands for it.
 */
enum class ConsentStatus(@JvmField val code: Char) {
    UNINITIALIZED('-'),
    DENIED('0'),
    GRANTED('1')
}
