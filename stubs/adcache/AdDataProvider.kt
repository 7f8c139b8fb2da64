// Stand-in for the bundled ad library's ad cache: keeps loaded ads by request key.
package adcache

import adformat.LoadedAd

class AdDataProvider {
    @JvmField val previouslyLoadedAds: MutableMap<String, LoadedAd> = HashMap()
}
