package app.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches the app's recorded events into [store] and wakes whoever waits on it. The in-process
 * service holds one app's events, so the metadata and the dispatched flag select nothing.
 */
class AtomicFetchTask(
    private val client: ServiceClient,
    private val store: AtomicReference<*>?,
    metadata: AppMetadata,
    dispatched: Boolean
) : Runnable {
    override fun run() {
        val reference = store ?: return
        synchronized(reference) {
            try {
                @Suppress("UNCHECKED_CAST")
                (reference as AtomicReference<Any?>).set(client.fetchEvents())
            } finally {
                (reference as Object).notifyAll()
            }
        }
    }
}
