/*
 * Tests a FeatureApiCall built from a TaskApiRequest whose doExecute always throws
 * RemoteException. One test registers the call with a PendingCallTracker, executes it, and checks
 * that the task fails with status 19 and that the tracker ends up empty. The other test checks
 * that the constructor rejects an auto-resolving request when its first argument is 2.
 */
package api.manager

import android.os.Looper
import android.os.RemoteException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.internal.ApiExceptionMapper
import com.google.android.gms.common.api.internal.b_2
import com.google.android.gms.common.api.internal.h_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.common.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiCallTest {
    /**
     * Every execution of this request takes the remote-failure path. autoResolve goes unchanged to
     * the TaskApiRequest constructor.
     */
    private fun request(autoResolve: Boolean) = object : TaskApiRequest(null, autoResolve) {
        override fun doExecute(client: Api.Client?, taskSource: TaskCompletionSource<*>) {
            throw RemoteException("service gone")
        }
    }

    @Test
    fun queuedCallThatFailsRemotelyFailsItsTaskWithStatus19() {
        val taskSource = TaskCompletionSource<Any>()
        val call = FeatureApiCall(1, request(false), taskSource, ApiExceptionMapper())
        val tracker = PendingCallTracker()

        // complete(tracker, true) registers the task as pending before execution. The next line
        // checks that the tracker maps the task to true.
        call.complete(tracker, true)
        assertEquals(true, tracker.pendingTasks[taskSource])
        call.execute(h_2(b_2(Looper.getMainLooper()), null, false))

        val status = (taskSource.task.exception as ApiException).status
        assertEquals(19, status.statusCode)
        // The status message is the exception's simple class name, then a colon and space, then
        // its message.
        assertEquals("RemoteException: service gone", status.statusMessage)
        // Failing the task also removes it from the tracker, so nothing stays pending after a
        // remote failure.
        assertTrue(tracker.pendingTasks.isEmpty())
    }

    @Test(expected = IllegalArgumentException::class)
    fun bestEffortWritesRefuseAutoResolvingRequests() {
        FeatureApiCall(2, request(true), TaskCompletionSource<Any>(), ApiExceptionMapper())
    }
}
