package app.core

object ConsentParser {
    // An unknown code reads as UNINITIALIZED.
    @JvmStatic
    fun fromCode(code: Char): ConsentStatus =
        ConsentStatus.values().firstOrNull { it.code == code } ?: ConsentStatus.UNINITIALIZED
}
