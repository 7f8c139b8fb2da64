package app.core

import android.os.Bundle

/**
 * Records an event that [logger] was handed, on the scheduler of its measurement component.
 */
class LogEventTask(
    private val logger: DelegateAdapter,
    appId: String?,
    private val name: String?,
    private val params: Bundle?
) : Runnable {
    override fun run() {
        val app = (logger.target as MeasurementComponent).app ?: return
        app.frontend.recordEvent("app", name, params)
    }
}
