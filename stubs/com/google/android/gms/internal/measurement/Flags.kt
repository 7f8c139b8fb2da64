// Stand-in for the server-side measurement flag values: each answers its flag's default.
package com.google.android.gms.internal.measurement

object zzpb {
    @JvmStatic fun zzp(): Long = 100L
    @JvmStatic fun zzo(): Long = 500L
    @JvmStatic fun zzat(): Boolean = true
    @JvmStatic fun zzau(): Boolean = false
    @JvmStatic fun zzu(): Long = 10000L
}

object zzph {
    @JvmStatic fun zzc(): Boolean = true
}
