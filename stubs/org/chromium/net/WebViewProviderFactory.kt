// Stand-in for the webkit library's WebView provider factory, with the members that this code implements.
package org.chromium.net

import android.webkit.WebView
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

interface WebViewProviderFactory {
    fun getWebViewFeatures(): Array<String>
    fun createWebView(view: WebView): WebViewProviderBoundaryInterface
    fun getStatics(): StaticsBoundaryInterface
    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
}
