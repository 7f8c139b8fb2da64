// Stand-in for the bundled coroutine library's cold stream: emits its values in order.
package datastream

import streams.StreamCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class DataStream(private vararg val values: Any?) {
    fun collect(collector: StreamCollector, continuation: Continuation<*>): Any? {
        for (value in values) {
            val result = collector.emit(value, continuation)
            if (result === COROUTINE_SUSPENDED) return result
        }
        return Unit
    }
}
