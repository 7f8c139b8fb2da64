package app.core

/**
 * An ad that has loaded, with the provider that keeps ads and the request (listener) it answers.
 */
class PendingAdLoad(@JvmField val dataProvider: Any?, @JvmField val listener: Any?, @JvmField val ad: Any?)
