/*
 * Wraps an existing Dialog in a DialogFragment so the fragment manager controls when it is shown.
 * newInstance strips the dialog's own cancel and dismiss listeners and keeps an optional cancel
 * listener, which onCancel forwards to. onCreateDialog returns the wrapped dialog or, when none is
 * set, turns off dialog display and supplies an empty AlertDialog built once from the fragment's
 * context.
 */
package app.bytes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class ErrorDialogFragment extends DialogFragment implements TraceFieldInterface {

    public Dialog dialog;

    public DialogInterface.OnCancelListener cancelListener;

    @Nullable
    public Dialog fallbackDialog;

    private Trace trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this.trace = trace;
    }

    @NonNull
    public static ErrorDialogFragment newInstance(@NonNull Dialog dialog, @Nullable DialogInterface.OnCancelListener onCancelListener) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already on the dialog are discarded; cancellation then reaches the caller only
        // through the fragment's onCancel and the stored listener.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        errorDialogFragment.dialog = checkedDialog;
        if (onCancelListener != null) {
            errorDialogFragment.cancelListener = onCancelListener;
        }
        return errorDialogFragment;
    }

    @Override // androidx.fragment.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        if (this.dialog == null) {
            // With no wrapped dialog, as when the fragment is recreated by the system and the
            // plain fields are empty, setShowsDialog(false) keeps the placeholder from being
            // displayed.
            setShowsDialog(false);
            if (this.fallbackDialog == null) {
                // The placeholder is cached in fallbackDialog so repeated calls return the same
                // instance; getContext must be non-null at this point.
                this.fallbackDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getContext())).create();
            }
            return this.fallbackDialog;
        }
        return this.dialog;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onStop() {
        super.onStop();
    }

    @Override // androidx.fragment.app.DialogFragment
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        super.show(fragmentManager, tag);
    }
}
