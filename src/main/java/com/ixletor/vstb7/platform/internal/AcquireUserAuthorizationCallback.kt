/*
 * Turns a user authorization callback into a resumed coroutine: non-null data resumes with
 * Result.Success, and otherwise a non-null error resumes with Result.Failure.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.UserAuthorizationData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AcquireUserAuthorizationCallback(private val continuation: CancellableContinuation<Result<UserAuthorizationData, Error>>): Callback<UserAuthorizationData, Error> {

    override fun complete(data: UserAuthorizationData?, e: Error?) {
        when {
            // Data takes priority when both are non-null. If neither is set, the continuation is
            // never resumed and the call throws.
            data != null -> continuation.resume(Result.Success(data))
            e != null -> continuation.resume(Result.Failure(e))
            else ->  throw IllegalStateException("Either userAuth (or) Error should be non-null")
        }
    }

}
