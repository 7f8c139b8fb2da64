// Stand-in for the bundled window library's listener proxy and subscription.
package windowlayout

import layoutcallbacks.LayoutCallback
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass

/**
 * Answers a Consumer proxy: accept hands the value, as [valueClass], on to [callback].
 */
class ProxyConsumerHandler(private val valueClass: KClass<*>, private val callback: LayoutCallback) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        return when {
            method.name == "accept" && args?.size == 1 -> {
                callback.onLayoutChanged(valueClass.javaObjectType.cast(args[0]))
                null
            }
            method.name == "equals" && args?.size == 1 -> proxy === args[0]
            method.name == "hashCode" && args.isNullOrEmpty() -> System.identityHashCode(proxy)
            method.name == "toString" && args.isNullOrEmpty() -> "Consumer for $callback"
            else -> throw UnsupportedOperationException("Unexpected method call $method")
        }
    }
}

/**
 * Removes [listener] from [component] through its remove method.
 */
class ListenerSubscription(private val removeMethod: Method, private val component: Any, private val listener: Any) {
    fun unsubscribe() {
        removeMethod.invoke(component, listener)
    }
}
