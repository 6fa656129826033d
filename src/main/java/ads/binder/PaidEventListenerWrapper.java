/*
 * Adapts binder-side paid events to a public OnPaidEventListener by converting each AdValueParcel
 * into an AdValue.
 */
package ads.binder;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdValue;

/**
 * Forwards paid events to an OnPaidEventListener.
 */
final public class PaidEventListenerWrapper extends PaidEventListenerBase
{
    @Nullable
    public final com.google.android.gms.ads.OnPaidEventListener listener;

    public PaidEventListenerWrapper(@Nullable com.google.android.gms.ads.OnPaidEventListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void Z2(AdValueParcel value)
    {
        if (this.listener != null)
        {
            // Only the precision type, currency code and micros are passed to AdValue.d. The value
            // type the parcel also carries is not passed on.
            this.listener.onPaidEvent(AdValue.d(value.precisionType, value.currencyCode, value.valueMicros));
        }

    }

    @Override
    public final boolean zzf()
    {
        // zzf is true exactly when no listener was given, which is the case where Z2 drops every
        // event.
        return this.listener == null;
    }


}
