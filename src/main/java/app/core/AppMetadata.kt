/*
 * Carries an app id, which ServiceClient fills with the package name, and an includeAll flag.
 */
package app.core

class AppMetadata(@JvmField val appId: String, @JvmField val includeAll: Boolean)
