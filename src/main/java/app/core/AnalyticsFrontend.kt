package app.core

import android.os.Bundle

/**
 * Records the app's events. Where a device would upload them to the measurement servers, they are
 * kept here in memory, in [events]; nothing is sent off this machine.
 */
class AnalyticsFrontend(@JvmField val owner: MeasurementApp) {
    @JvmField val events = ArrayList<RecordedEvent>()

    fun recordEvent(origin: String, name: String?, params: Bundle?) {
        synchronized(events) {
            events.add(RecordedEvent(origin, name, params ?: Bundle()))
        }
    }
}

class RecordedEvent(@JvmField val origin: String, @JvmField val name: String?, @JvmField val params: Bundle)
