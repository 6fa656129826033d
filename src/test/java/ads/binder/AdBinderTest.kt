/*
 * Robolectric tests for the ad binder's listener proxies and parcelable types. Each call made on a
 * proxy must reach the wrapped stub's matching override, in order. A value written to a Parcel
 * must be read back through its CREATOR with all fields intact. toAdError must convert an error
 * while keeping exactly one level of cause.
 */
package ads.binder

import android.os.Bundle
import android.os.Parcel
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBinderTest {
    /**
     * Appends one string per callback, naming the method and its arguments, so the test can
     * compare the exact order of arrivals.
     */
    private class RecordingAdListener(val events: MutableList<String>) : AdListenerStub() {
        override fun G(error: AdErrorParcel) { events += "G ${error.errorCode} ${error.message}" }
        override fun zzb() { events += "zzb" }
        override fun zzc(errorCode: Int) { events += "zzc $errorCode" }
        override fun zze() { events += "zze" }
        override fun zzf() { events += "zzf" }
        override fun zzg() { events += "zzg" }
        override fun zzh() { events += "zzh" }
        override fun zzi() { events += "zzi" }
        override fun zzj() { events += "zzj" }
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel even if reading throws. The caller's expected type decides T.
     */
    private fun <T> roundTrip(value: android.os.Parcelable, creator: android.os.Parcelable.Creator<*>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            return creator.createFromParcel(parcel) as T
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun proxyCallsArriveAtTheMatchingStubMethods() {
        val events = mutableListOf<String>()
        // Every call below passes through the proxy, so the recorded list shows which stub
        // override each proxy method reaches.
        val listener = AdListenerProxy(RecordingAdListener(events))
        listener.zzb()
        listener.zzc(3)
        listener.zze()
        listener.zzf()
        listener.zzg()
        listener.zzh()
        listener.zzi()
        listener.zzj()
        // The message is the third constructor argument, so this records "G 2 no fill" and leaves
        // out the domain.
        listener.G(AdErrorParcel(2, "domain", "no fill", null, null))

        val inspector = AdInspectorClosedListenerProxy(object : AdInspectorClosedListenerStub() {
            override fun b0(error: AdErrorParcel?) { events += "b0 ${error?.errorCode}" }
        })
        inspector.b0(AdErrorParcel(5, "inspector", "closed", null, null))
        // A null error must reach the stub as null, recorded as "b0 null".
        inspector.b0(null)

        // Adds "metadata" only if zze, sent through the proxy, reaches the wrapped
        // OnAdMetadataChangedListener.
        AdMetadataListenerProxy(AdMetadataListenerWrapper(OnAdMetadataChangedListener { events += "metadata" })).zze()

        // Code 3 (zze) is acknowledged by the stub without a callback.
        assertEquals(
            listOf("zzb", "zzc 3", "zzf", "zzg", "zzh", "zzi", "zzj", "G 2 no fill", "b0 5", "b0 null", "metadata"),
            events,
        )
    }

    @Test
    fun creatorsReadBackWrittenParcels() {
        val cause = AdErrorParcel(1, "cause.domain", "inner", null, null)
        // The cause is nested in the outer parcel, so its fields must survive the round trip too.
        // The binder was written as null and must stay null.
        val error: AdErrorParcel = roundTrip(AdErrorParcel(3, "outer.domain", "outer", cause, null), AdErrorParcel.CREATOR)
        assertEquals(listOf(3, "outer.domain", "outer"), listOf(error.errorCode, error.domain, error.message))
        assertEquals(listOf(1, "cause.domain", "inner"), listOf(error.cause!!.errorCode, error.cause!!.domain, error.cause!!.message))
        assertNull(error.binder)

        val extras = Bundle().apply { putString("k", "v") }
        // The error read back above is reused here as the request's error parcel. The Bundle is
        // checked through its single key.
        val request: PreloadRequestParcel = roundTrip(
            PreloadRequestParcel("unit", 42L, error, extras, "hash", "keyword", "category", "label"),
            PreloadRequestParcel.CREATOR,
        )
        assertEquals(
            listOf("unit", 42L, 3, "v", "hash", "keyword", "category", "label"),
            listOf(request.adUnitId, request.timeMillis, request.errorParcel!!.errorCode, request.extras.getString("k"),
                request.requestHash, request.keyword, request.category, request.label),
        )
    }

    @Test
    fun toAdErrorKeepsOneLevelOfCause() {
        val root = AdErrorParcel(9, "root", "root cause", null, null)
        val cause = AdErrorParcel(1, "cause.domain", "inner", root, null)
        // root sits two levels below the outer error. The assertions below require the converted
        // cause to have no cause of its own.
        val adError = AdErrorParcel(3, "outer.domain", "outer", cause, null).toAdError()
        assertEquals(listOf(3, "outer.domain", "outer"), listOf(adError.code, adError.domain, adError.message))
        assertEquals(listOf(1, "cause.domain", "inner"), listOf(adError.cause!!.code, adError.cause!!.domain, adError.cause!!.message))
        assertNull(adError.cause!!.cause)
        // With no cause at all, the converted error's cause is null.
        assertNull(AdErrorParcel(3, "d", "m", null, null).toAdError().cause)
    }
}
