// Stand-in for the bundled coroutine library's stream, collector and state stream.
package streams

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

interface StreamCollector {
    fun emit(value: Any?, continuation: Continuation<*>): Any?
}

interface Stream {
    fun collect(collector: StreamCollector, continuation: Continuation<*>): Any?
}

/**
 * Hands each value on to [collector].
 */
class ForwardingCollector(private val collector: StreamCollector, @JvmField val kind: Int) : StreamCollector {
    override fun emit(value: Any?, continuation: Continuation<*>): Any? = collector.emit(value, continuation)
}

/**
 * Holds one value; a collector gets it and then waits for changes, so collect stays suspended.
 */
class MutableStateStream(@Volatile @JvmField var value: Any?) {
    fun collect(collector: StreamCollector, continuation: Continuation<*>): Any? {
        collector.emit(value, continuation)
        return COROUTINE_SUSPENDED
    }
}
