package app.core

import android.os.Handler

/**
 * The measurement component: its app (null before the app is created) and the scheduler whose
 * looper runs its tasks.
 */
class MeasurementComponent(@JvmField val app: MeasurementApp?, private val scheduler: Handler) {
    fun scheduler(): Handler = scheduler
}
