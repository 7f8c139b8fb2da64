// Stand-in for Google Play services' remote call on a connected client.
package com.google.android.gms.common.api.internal

import com.google.android.gms.tasks.TaskCompletionSource

interface RemoteCall<A, R> {
    fun accept(client: A, source: TaskCompletionSource<R>)
}
