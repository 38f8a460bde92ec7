package unnamed;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.util.AppHelpers;

import gun0912.tedimagepicker.TedImagePickerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DrawerToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public DrawerToggleClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // owner must be a TedImagePickerActivity for every kind. Kind 0 toggles the drawer, and
        // kinds 1 and 2 share one call. Kind 3 passes the negation of E to t. Other kinds throw.
        int i = this.kind;
        if (i != 0) {
            if (i == 1 || i == 2) {
                TedImagePickerActivity.r((TedImagePickerActivity) this.owner);
            } else if (i == 3) {
                TedImagePickerActivity.j((TedImagePickerActivity) this.owner).t(
                        !TedImagePickerActivity.j((TedImagePickerActivity) this.owner).E);
            } else {
                throw null;
            }
        } else {
            DrawerLayout drawerLayout = TedImagePickerActivity.j((TedImagePickerActivity) this.owner).n;
            Intrinsics.checkExpressionValueIsNotNull(drawerLayout, "binding.drawerLayout");
            Intrinsics.checkParameterIsNotNull(drawerLayout, "$this$toggle");
            if (AppHelpers.isOpen(drawerLayout)) {
                AppHelpers.close(drawerLayout);
            } else {
                Intrinsics.checkParameterIsNotNull(drawerLayout, "$this$open");
                // Checked again so that a drawer which is already open is not opened a second
                // time.
                if (!AppHelpers.isOpen(drawerLayout)) {
                    // 8388611 is Gravity.START. A layout with no start-edge drawer fails with an
                    // explicit message instead of silently doing nothing.
                    drawerLayout.openDrawer(8388611, true);
                }
            }
        }
    }
}
