/*
 * Builds one context's measurement parts when it is constructed: a logger with error, warning and
 * debug channels, preferences holding the deep link flag, utils, and the event frontend. Utils and
 * the frontend are given the app so they can reach back to it. The companion checks throw
 * IllegalStateException when a service or component is null.
 */
package app.core

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The measurement app of one context and the parts that its tasks use.
 */
class MeasurementApp(@JvmField val context: Context) {
    @JvmField val logger = MeasurementLogger()
    @JvmField val preferences = MeasurementPreferences()
    @JvmField val utils = MeasurementUtils(this)
    @JvmField val frontend = AnalyticsFrontend(this)

    companion object {
        @JvmStatic
        fun checkService(service: Any?) {
            if (service == null) throw IllegalStateException("Service not created")
        }

        @JvmStatic
        fun checkComponent(component: Any?) {
            if (component == null) throw IllegalStateException("Component not created")
        }
    }
}

class MeasurementLogger {
    @JvmField val error = LogChannel(Log.ERROR)
    @JvmField val warning = LogChannel(Log.WARN)
    @JvmField val debug = LogChannel(Log.DEBUG)
}

/**
 * Writes measurement messages to the Android log under the tag "Measurement".
 */
class LogChannel(private val priority: Int) {
    fun log(message: String) {
        Log.println(priority, "Measurement", message)
    }

    /**
     * logValue(3, "x") writes "x: 3"; a null value prints as null.
     */
    fun logValue(value: Any?, message: String) = log("$message: $value")

    /**
     * logArgs("m", "g1", "", "link") writes "m: g1, , link", so an empty value leaves an empty
     * gap.
     */
    fun logArgs(message: String, first: Any?, second: Any?, third: Any?) = log("$message: $first, $second, $third")

    /**
     * logValues(500, "m", e) writes "m: 500, " followed by the exception's toString.
     */
    fun logValues(code: Int, message: String, error: IOException?) = log("$message: $code, $error")
}

class MeasurementPreferences {
    @JvmField val deepLinkRetrieved = AtomicBoolean(false)
}

class MeasurementUtils(@JvmField val host: MeasurementApp)
