package app.core

import android.content.Context

/**
 * The context that flags load from; null until measurement starts.
 */
object FlagConfig {
    @JvmField
    @Volatile
    var current: Context? = null
}
