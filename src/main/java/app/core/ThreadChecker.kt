/*
 * Tells whether the calling thread's looper is the main looper.
 */
package app.core

import android.os.Looper

class ThreadChecker {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    companion object {
        @JvmField
        val instance = ThreadChecker()
    }
}
