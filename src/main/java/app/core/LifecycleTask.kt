package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import support.ServiceLocator
import java.util.concurrent.atomic.AtomicReference

/**
 * Fields are reused per kind. For kind 0, store holds the atomic reference and registry holds the
 * frontend. For kind 1, store holds the LifecycleRegistry and registry holds the event.
 */
class LifecycleTask private constructor(
        @JvmField val kind: Int,
        @JvmField val store: Any?,
        @JvmField var dispatchedEvent: Boolean,
        @JvmField val registry: Any?)
    : Runnable
    {
        constructor(frontend: AnalyticsFrontend, store: AtomicReference<*>?, dispatched: Boolean)
            : this(0, store, dispatched, frontend)
        
        constructor(registry: LifecycleRegistry, event: Lifecycle.Event)
            : this(1, registry, false, event)
        
        override fun run() {
            when(kind) {
                0 -> {
                    val client: ServiceClient = ServiceLocator.serviceClient((registry as AnalyticsFrontend).owner as MeasurementApp)
                    // Metadata is built with false, and dispatchedEvent is passed through to the
                    // fetch task.
                    val metadata: AppMetadata = client.buildAppMetadata(false)
                    client.runOnService(AtomicFetchTask(client, store as AtomicReference<*>?, metadata, dispatchedEvent))
                }
                else -> if (!dispatchedEvent) {
                    (store as LifecycleRegistry).handleLifecycleEvent(registry as Lifecycle.Event)
                    dispatchedEvent = true
                }
            }
        }
        
    }
