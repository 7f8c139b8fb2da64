// Stand-in for the bundled ad library's loaded ad.
package adformat

class LoadedAd(@JvmField val adUnitId: String)
