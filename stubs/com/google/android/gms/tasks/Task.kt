// Stand-in for Play services' com.google.android.gms.tasks.Task (not served here): an already
// finished task holding a result or a failure.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    /** The result, or throws the failure when it is of [exceptionType]. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (failure != null) throw if (exceptionType.isInstance(failure)) exceptionType.cast(failure) else RuntimeException(failure)
        return result
    }
}
