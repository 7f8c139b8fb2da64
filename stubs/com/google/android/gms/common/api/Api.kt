// Stand-in for Google Play services' API descriptor.
package com.google.android.gms.common.api

class Api<O> {
    interface AnyClient
}
