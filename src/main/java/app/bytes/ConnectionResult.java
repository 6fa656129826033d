/*
 * Carries a connection outcome across a Parcel as a safe-parcelable object. writeToParcel writes
 * each field under its numeric id inside an object header, and CREATOR, a ConnectionResultCreator,
 * reads them back by those ids, so both sides must keep the same id for each field.
 */
package app.bytes;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The result of a connection: version (field 1), status code (2), resolution (3), message (4) and an extra code (5),
 * the ids ConnectionResultCreator reads.
 */
public final class ConnectionResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ConnectionResult> CREATOR = new ConnectionResultCreator();

    public final int versionCode;
    public final int statusCode;
    @Nullable
    public final PendingIntent pendingIntent;
    @Nullable
    public final String message;
    @Nullable
    public final Integer extra;

    public ConnectionResult(int versionCode, int statusCode, @Nullable PendingIntent pendingIntent, @Nullable String message, @Nullable Integer extra) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.pendingIntent = pendingIntent;
        this.message = message;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a size slot and returns its position; finishObjectHeader
        // fills in the size, so a reader can skip the whole object.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeInt(parcel, 2, this.statusCode);
        // With false, a null pendingIntent, message or extra leaves its field out of the parcel
        // instead of writing a null marker, so the reader keeps its default for that id.
        SafeParcelWriter.writeParcelable(parcel, 3, this.pendingIntent, flags, false);
        SafeParcelWriter.writeString(parcel, 4, this.message, false);
        SafeParcelWriter.writeIntegerObject(parcel, 5, this.extra, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
