/*
 * Receives a deferred deep link response: its code, any error and the body.
 */
package app.core

import java.io.IOException

interface DeepLinkResponseListener {
    fun onDeferredDeepLinkResponse(code: Int, error: IOException?, body: ByteArray?)
}
