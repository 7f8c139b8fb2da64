// Stand-in for the bundled ad library's load listener and request.
package ads

interface AdLoadListener {
    fun onAdLoaded()
}

class LoadRequest(@JvmField val key: String)
