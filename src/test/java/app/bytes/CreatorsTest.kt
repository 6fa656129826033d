/*
 * Checks that SettingsCreator and ConnectionResultCreator rebuild objects from parcels. The read
 * helper lets a lambda write into a fresh Parcel, rewinds it and hands it to the creator. One test
 * round-trips objects written by their own writeToParcel. The other writes a safe-parcel header
 * holding only the name, to see what the creator fills in for absent fields.
 */
package app.bytes

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreatorsTest {
    private fun read(creator: Parcelable.Creator<*>, write: (Parcel) -> Unit): Any {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            // Writing leaves the position at the end of the data, so reading must restart from 0
            // or the creator would find nothing.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun creatorsRoundTripTheirParcels() {
        val entry = read(SettingsCreator()) { SettingsEntry("feature", 4, 77L, true).writeToParcel(it, 0) } as SettingsEntry
        assertEquals(listOf("feature", 4, 77L, true), listOf(entry.name, entry.intValue, entry.longValue, entry.boolValue))

        val result = read(ConnectionResultCreator()) { ConnectionResult(1, 16, null, "api unavailable", 3).writeToParcel(it, 0) } as ConnectionResult
        assertEquals(listOf(1, 16, "api unavailable", 3), listOf(result.versionCode, result.statusCode, result.message, result.extra))
        // A null PendingIntent comes back out of the parcel as null.
        assertNull(result.pendingIntent)
    }

    @Test
    fun absentSettingsFieldsKeepTheirDefaults() {
        val entry = read(SettingsCreator()) {
            val header = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(it)
            com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeString(it, 1, "only name", false)
            com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(it, header)
        } as SettingsEntry
        // Only the name was written, so the int, long and boolean keep their defaults of 0, -1L
        // and false.
        assertEquals(listOf("only name", 0, -1L, false), listOf(entry.name, entry.intValue, entry.longValue, entry.boolValue))
    }
}
