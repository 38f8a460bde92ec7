/*
 * Dialog click listener that does nothing but check that the dialog argument is non-null. The two
 * shared instances, kinds 0 and 1, behave the same, and any other kind throws a
 * NullPointerException on click.
 */
package unnamed;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    /**
     * These static instances can be reused as button handlers without creating a new listener each
     * time.
     */
    public static final NoOpDialogListener noOpSecond = new NoOpDialogListener(1);
    public static final NoOpDialogListener noOpFirst = new NoOpDialogListener(0);

    public NoOpDialogListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            } else {
                Intrinsics.checkNotNullParameter(dialogInterface, "<anonymous parameter 0>");
                return;
            }
        }
        Intrinsics.checkNotNullParameter(dialogInterface, "<anonymous parameter 0>");
    }
}
