// Stand-in for Google Play services' task completion source: keeps the result it is given.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    @Volatile var isComplete = false
        private set
    @Volatile var result: T? = null
        private set

    fun setResult(value: T) {
        check(!isComplete) { "Task is already complete" }
        result = value
        isComplete = true
    }
}
