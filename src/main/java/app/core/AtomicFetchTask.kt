package app.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches the app's recorded events into [store] and wakes whoever waits on it.
 */
class AtomicFetchTask(
    private val client: ServiceClient,
    private val store: AtomicReference<*>?,
    private val metadata: AppMetadata,
    private val dispatched: Boolean
) : Runnable {
    override fun run() {
        val reference = store ?: return
        synchronized(reference) {
            try {
                @Suppress("UNCHECKED_CAST")
                (reference as AtomicReference<Any?>).set(client.fetchEvents(metadata))
            } finally {
                (reference as Object).notifyAll()
            }
        }
    }
}
