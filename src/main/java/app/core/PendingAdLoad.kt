package app.core

import adcache.AdDataProvider
import adformat.LoadedAd
import ads.LoadRequest

/**
 * An ad that has loaded, with the provider that keeps ads and the request it answers.
 */
class PendingAdLoad(@JvmField val dataProvider: AdDataProvider, @JvmField val request: LoadRequest, @JvmField val ad: LoadedAd)
