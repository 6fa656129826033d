/*
 * Carries one named setting across a Parcel as a safe-parcelable object. writeToParcel writes the
 * name and the three values under fixed ids, and CREATOR, a SettingsCreator, rebuilds the entry by
 * those ids.
 */
package app.bytes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A named setting: name (field 1), int value (2), long value (3) and flag (4), the ids SettingsCreator reads.
 */
public final class SettingsEntry extends AbstractSafeParcelable {
    /**
     * The reading side of writeToParcel; its field ids must stay in step with the ids written
     * below.
     */
    public static final Parcelable.Creator<SettingsEntry> CREATOR = new SettingsCreator();

    public final String name;
    public final int intValue;
    public final long longValue;
    public final boolean boolValue;

    public SettingsEntry(String name, int intValue, long longValue, boolean boolValue) {
        this.name = name;
        this.intValue = intValue;
        this.longValue = longValue;
        this.boolValue = boolValue;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // A null name is left out of the parcel rather than written; the int, long and boolean are
        // always written.
        SafeParcelWriter.writeString(parcel, 1, this.name, false);
        SafeParcelWriter.writeInt(parcel, 2, this.intValue);
        SafeParcelWriter.writeLong(parcel, 3, this.longValue);
        SafeParcelWriter.writeBoolean(parcel, 4, this.boolValue);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
