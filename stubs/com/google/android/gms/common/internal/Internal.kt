// Stand-in for Google Play services' client base, precondition checks and telemetry data.
package com.google.android.gms.common.internal

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.Api

/**
 * A client over the connected [service] that it was handed.
 */
open class BaseGmsClient<T : Any>(@JvmField val service: T) : Api.AnyClient

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")
}

class TelemetryData(@JvmField val version: Int, @JvmField val methodNames: List<String>) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(version)
        dest.writeStringList(methodNames)
    }

    override fun describeContents(): Int = 0
}
