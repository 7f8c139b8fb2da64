/*
 * Tests DelegateAdapter in two roles, as a window layout subscriber and as a telemetry BiConsumer,
 * and tests ProviderFactory as a ViewModel factory. The layout test hands the adapter a plain
 * class whose listener methods the adapter calls by name. The telemetry test checks the exact
 * parcel a Binder receives, and the factory test checks which model class each kind returns.
 */
package app.core

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import androidx.fragment.app.FragmentManagerViewModel
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.TaskCompletionSource
import layoutcallbacks.LayoutCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telemetry.TelemetryServiceClient
import telemetry.TelemetryServiceProxy
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class HostCallsTest {
    /**
     * Has no shared interface, so the adapter must find the add and remove methods by name; an
     * object without them raises NoSuchMethodException.
     */
    class WindowComponent {
        /**
         * Kept as a set, so removal is by equality and the test can tell exactly which consumer
         * went away.
         */
        val listeners = HashSet<Consumer<Any>>()

        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any>) {
            listeners.add(consumer)
        }

        fun removeWindowLayoutInfoListener(consumer: Consumer<Any>) {
            listeners.remove(consumer)
        }
    }

    class PlainModel : ViewModel()

    /**
     * Has no no-argument constructor, so creating it reflectively fails.
     */
    class ModelWithArgument(val name: String) : ViewModel()

    @Test
    fun subscribeHandsLayoutValuesOnAndRemovesExactlyItsListener() {
        val seen = ArrayList<Any>()
        val callback = object : LayoutCallback {
            override fun onLayoutChanged(value: Any) { seen.add(value) }
        }
        val component = WindowComponent()
        val adapter = DelegateAdapter(javaClass.classLoader, 19)
        val first = adapter.subscribe(component, String::class, Activity(), callback)
        val consumer = component.listeners.single()
        /**
         * A second subscribe adds a second consumer. Unsubscribing the first must leave this one,
         * so the set ends with one entry that isn't the captured consumer.
         */
        adapter.subscribe(component, String::class, Activity(), callback)

        /**
         * A value given to the captured consumer reaches the callback unchanged.
         */
        consumer.accept("folded")
        assertEquals(listOf<Any>("folded"), seen)
        first.unsubscribe()
        assertEquals(1, component.listeners.size)
        assertTrue(consumer !in component.listeners)
        assertThrows(NoSuchMethodException::class.java) { adapter.subscribe(Any(), String::class, Activity(), callback) }
    }

    @Test
    fun acceptHandsOnOrSendsTelemetryToTheService() {
        val handed = ArrayList<Any>()
        val client = object : Api.AnyClient {}
        val consumer = object : BiConsumer<Api.AnyClient, TaskCompletionSource<Any?>> {
            override fun accept(t: Api.AnyClient, u: TaskCompletionSource<Any?>) { handed.add(t); handed.add(u) }
        }
        val task = TaskCompletionSource<Any?>()
        // A BiConsumer target just receives the client and the task, in that order.
        DelegateAdapter(consumer, 17).accept(client, task)
        assertEquals(listOf(client, task), handed)

        val received = ArrayList<Any?>()
        // Checks the interface token, then records the code, the flags, two ints and a string
        // list, in the order they were written.
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("telemetry.TelemetryService")
                received.addAll(listOf(code, flags, data.readInt(), data.readInt(), data.createStringArrayList()))
                return true
            }
        }
        val sent = TaskCompletionSource<Any?>()
        DelegateAdapter(TelemetryData(3, listOf("logEvent")), 18)
            .accept(TelemetryServiceClient(TelemetryServiceProxy(service)), sent)
        // Expected: transaction code 1, sent one-way, then the ints 1 and 3 and the method list.
        // The 3 and the list come from the TelemetryData.
        assertEquals(listOf(1, IBinder.FLAG_ONEWAY, 1, 3, listOf("logEvent")), received)
        // The task completes even though a one-way call returns no reply.
        assertTrue(sent.isComplete)
    }

    @Test
    fun createBuildsTheViewModelOfEachKind() {
        val extras = MutableCreationExtras()
        val factory = ProviderFactory(0)
        assertTrue(factory.create(PlainModel::class.java) is PlainModel)
        assertTrue(factory.create(PlainModel::class, extras) is PlainModel)
        val error = assertThrows(RuntimeException::class.java) { factory.create(ModelWithArgument::class.java) }
        assertTrue(error.cause is NoSuchMethodException)

        @Suppress("UNCHECKED_CAST")
        val model = PlainModel::class.java as Class<ViewModel>
        // Kind 23 returns a FragmentManagerViewModel with automatic state saving on, whatever
        // class was asked for.
        assertTrue((ProviderFactory(23).create(model) as FragmentManagerViewModel).stateAutomaticallySaved)
        // Kind 27 builds a SavedStateHandlesVM only through the overload that takes extras; the
        // overload without extras throws UnsupportedOperationException.
        assertSame(SavedStateHandlesVM::class.java, ProviderFactory(27).create(model, extras).javaClass)
        assertThrows(UnsupportedOperationException::class.java) { ProviderFactory(27).create(model) }
    }
}
