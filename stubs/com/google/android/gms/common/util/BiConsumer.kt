// Stand-in for Google Play services' two-argument consumer.
package com.google.android.gms.common.util

interface BiConsumer<T, U> {
    fun accept(t: T, u: U)
}
