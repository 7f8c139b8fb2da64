package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import support.ServiceLocator
import java.util.concurrent.atomic.AtomicReference

/**
 * Fields are reused per kind. For kind 0, target holds the atomic reference and argument holds the
 * frontend. For kind 1, target holds the LifecycleRegistry and argument holds the event.
 */
class LifecycleTask private constructor(
        @JvmField val kind: Int,
        @JvmField val target: Any?,
        @JvmField var dispatchedEvent: Boolean,
        @JvmField val argument: Any?)
    : Runnable
    {
        constructor(frontend: AnalyticsFrontend, store: AtomicReference<*>?, dispatched: Boolean)
            : this(0, store, dispatched, frontend)
        
        constructor(registry: LifecycleRegistry, event: Lifecycle.Event)
            : this(1, registry, false, event)
        
        override fun run() {
            when(kind) {
                0 -> {
                    val client: ServiceClient = ServiceLocator.serviceClient((argument as AnalyticsFrontend).owner)
                    // Metadata is built with false, and dispatchedEvent is passed through to the
                    // fetch task.
                    val metadata: AppMetadata = client.buildAppMetadata(false)
                    client.runOnService(AtomicFetchTask(client, target as AtomicReference<*>?, metadata, dispatchedEvent))
                }
                else -> if (!dispatchedEvent) {
                    (target as LifecycleRegistry).handleLifecycleEvent(argument as Lifecycle.Event)
                    dispatchedEvent = true
                }
            }
        }
        
    }
