/*
 * Logs a named event and its parameters for an app id.
 */
package app.core

import android.os.Bundle

interface EventLogger {
    fun logEvent(appId: String?, name: String?, params: Bundle?)
}
