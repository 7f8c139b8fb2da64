// Stand-in for the bundled window library's callback for window-layout values.
package layoutcallbacks

interface LayoutCallback {
    fun onLayoutChanged(value: Any)
}
