package app.core

/**
 * The client of the measurement service. The service runs in this process, so a task runs on the
 * calling thread against the app's in-memory events.
 */
class ServiceClient(@JvmField val app: MeasurementApp) {
    fun buildAppMetadata(includeAll: Boolean): AppMetadata = AppMetadata(app.context.packageName, includeAll)

    fun runOnService(task: Runnable) {
        task.run()
    }

    fun fetchEvents(): List<RecordedEvent> =
        synchronized(app.frontend.events) { ArrayList(app.frontend.events) }
}
