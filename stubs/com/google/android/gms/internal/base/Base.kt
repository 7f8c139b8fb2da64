// Stand-in for Google Play services' binder proxy base and parcel helper.
package com.google.android.gms.internal.base

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

/**
 * A proxy to the service behind [remote]: builds request parcels and sends them one-way.
 */
open class zaa(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun zaa(): Parcel {
        val data = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        return data
    }

    fun zad(code: Int, data: Parcel) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

object zac {
    // Writes a presence marker, then the value.
    @JvmStatic
    fun zac(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
