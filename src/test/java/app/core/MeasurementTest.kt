/*
 * Tests measurement end to end against a real MeasurementApp. It covers event logging through the
 * component's scheduler, the success and failure branches of the deferred deep link listener, and
 * flag loading and resolution. It also covers the lifecycle task. Results are read back from the
 * app's in-memory events, the Measurement log tag, shared preferences and the broadcasts
 * Robolectric keeps.
 */
package app.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = MeasurementApp(context)

    /**
     * Returns the messages that LogChannel wrote under its tag, in order.
     */
    private fun measurementLogs() = ShadowLog.getLogsForTag("Measurement").map { it.msg }

    private fun deepLinkBroadcasts() =
        shadowOf(context).broadcastIntents.filter { it.action == "android.google.analytics.action.DEEPLINK_ACTION" }

    @Test
    fun logEventRecordsOnTheSchedulerOrLogsAMissingAppId() {
        val logger = DelegateAdapter(MeasurementComponent(app, Handler(Looper.getMainLooper())), 3)
        logger.logEvent("app-1", "purchase", Bundle().apply { putLong("value", 5) })
        // Nothing is recorded until the main looper runs, so logEvent only posts the work to the
        // component's scheduler.
        assertTrue(app.frontend.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        val event = app.frontend.events.single()
        assertEquals("purchase", event.name)
        assertEquals(5L, event.params.getLong("value"))

        // An empty app id records nothing and logs the event name instead, so the count stays at
        // the one earlier event.
        logger.logEvent("", "refund", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, app.frontend.events.size)
        assertEquals(listOf("AppId not known when logging event: refund"), measurementLogs())
    }

    @Test
    fun deferredDeepLinkIsRecordedStoredAndBroadcast() {
        val link = "app://offer/42"
        // Registers an activity of this app that handles VIEW for the link, so an intent for the
        // link resolves within this app.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent("android.intent.action.VIEW", Uri.parse(link)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = context.packageName; name = "Offer" } }
        )
        val body = """{"deeplink":"$link","gclid":"g1","gbraid":"b1","timestamp":1.0}"""

        DelegateAdapter(app, 4).onDeferredDeepLinkResponse(200, null, body.toByteArray())

        assertTrue(app.preferences.deepLinkRetrieved.get())
        val event = app.frontend.events.single()
        // A good response gives one event with origin auto and name _cmp. It holds only gclid,
        // gbraid and _cis set to ddp; the link and the timestamp go to preferences instead.
        assertEquals("auto" to "_cmp", event.origin to event.name)
        assertEquals(setOf("gclid", "gbraid", "_cis"), event.params.keySet())
        assertEquals("g1" to "ddp", event.params.getString("gclid") to event.params.getString("_cis"))
        val prefs = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0)
        assertEquals(link, prefs.getString("deeplink", null))
        // 0x3FF0000000000000 is the IEEE 754 bit pattern of the double 1.0 from the body, so the
        // timestamp is stored as its raw double bits in a long.
        assertEquals(0x3FF0000000000000L, prefs.getLong("timestamp", 0))
        assertEquals(1, deepLinkBroadcasts().size)
    }

    @Test
    fun deferredDeepLinkFailuresEachLogTheirBranchAndSendNothing() {
        val listener = DelegateAdapter(app, 4)
        // Four responses, each failing a different way: no deep link, malformed JSON, a link with
        // no gbraid and no activity to open it, and a network error.
        listener.onDeferredDeepLinkResponse(200, null, """{"gclid":"g1"}""".toByteArray())
        listener.onDeferredDeepLinkResponse(200, null, "{not json".toByteArray())
        listener.onDeferredDeepLinkResponse(200, null, """{"deeplink":"app://none","gclid":"g1"}""".toByteArray())
        listener.onDeferredDeepLinkResponse(500, IOException("down"), null)

        val logs = measurementLogs()
        assertEquals("Deferred Deep Link is empty.", logs[0])
        assertTrue(logs[1].startsWith("Failed to parse the Deferred Deep Link response. exception: "))
        // Has the shape logArgs produces: the message, then three values joined by commas, with
        // the missing gbraid left empty.
        assertEquals("Deferred Deep Link validation failed. gclid, gbraid, deep link: g1, , app://none", logs[2])
        // Has the shape logValues produces: the code 500, then the exception's toString.
        assertEquals("Network Request for Deferred Deep Link failed. response, exception: 500, java.io.IOException: down", logs[3])
        assertTrue(app.frontend.events.isEmpty())
        assertTrue(deepLinkBroadcasts().isEmpty())
    }

    @Test
    fun valueGivesEachFlagThroughTheFlagStore() {
        // Each kind from 0 to 5 loads the same value as the default at that index of
        // MeasurementFlags.ALL_FLAGS.
        assertEquals(listOf<Any>(100, 500, true, false, 10000, true), (0..5).map { ProviderFactory(it).value() })
    }

    @Test
    fun resolvePrefersOverrideThenDefaultThenCacheThenAFreshLoad() {
        val flag = LazyFlag("measurement.test", "default", object : FlagValueSource {
            override fun value(): Any = "loaded"
        })
        assertEquals("override", flag.resolve("override"))
        // With no FlagConfig context, resolve falls back to the default.
        assertEquals("default", flag.resolve(null))

        FlagConfig.current = context
        try {
            // Setting the context alone doesn't change the result on the test thread while nothing
            // is cached; once a value is cached, it takes precedence.
            assertEquals("default", flag.resolve(null))
            flag.cachedValue = "cached"
            assertEquals("cached", flag.resolve(null))

            val stored = MeasurementFlags.ALL_FLAGS[2]
            stored.cachedValue = null
            val result = AtomicReference<Any?>()
            // Off the test thread, resolve returns a fresh load even though a value is cached. The
            // same call refills ALL_FLAGS entry 2 with true, the value loaded through kind 2.
            Thread { result.set(flag.resolve(null)) }.apply { start(); join() }
            assertEquals("loaded", result.get())
            assertEquals(true, stored.cachedValue)
            assertEquals(2, (stored.loader as ProviderFactory).kind)
        } finally {
            // Reset so that later tests start with no flag context.
            FlagConfig.current = null
        }
    }

    @Test
    fun lifecycleTaskDispatchesOnceOrFetchesEvents() {
        val owner = object : LifecycleOwner {
            override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
        }
        // createUnsafe skips the main-thread checks; the owner's lifecycle property is never read
        // here.
        val registry = LifecycleRegistry.createUnsafe(owner)
        val dispatch = LifecycleTask(registry, Lifecycle.Event.ON_START)
        dispatch.run()
        assertEquals(Lifecycle.State.STARTED, registry.currentState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Running the same task again after ON_STOP leaves the state at CREATED, so the task
        // dispatches its event only the first time.
        dispatch.run()
        assertEquals(Lifecycle.State.CREATED, registry.currentState)

        app.frontend.recordEvent("app", "open", null)
        val store = AtomicReference<List<RecordedEvent>?>()
        val waiter = Thread {
            synchronized(store) { while (store.get() == null) (store as Object).wait() }
        }.apply { start() }
        // Waits until the waiter is parked in wait(), so that the task's notifyAll is what wakes
        // it.
        while (waiter.state != Thread.State.WAITING) Thread.sleep(1)
        LifecycleTask(app.frontend, store, false).run()
        waiter.join(5000)
        // The waiter ended within five seconds, so it was woken and saw the fetched list.
        assertFalse(waiter.isAlive)
        assertEquals("open", store.get()!!.single().name)
    }
}
