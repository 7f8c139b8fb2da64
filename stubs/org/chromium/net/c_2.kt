// Stand-in for the bundled library's WebView provider factory bridge.
package org.chromium.net

import android.webkit.WebView
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

interface c_2 {
    fun k(): Array<String>
    fun createWebView(view: WebView): WebViewProviderBoundaryInterface
    fun getStatics(): StaticsBoundaryInterface
    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
}
