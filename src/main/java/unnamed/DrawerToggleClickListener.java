/*
 * Click handler shared by several controls of the image picker screen. Each instance is fixed to
 * one action by its kind, and every action works through the owner activity's data-binding object.
 */
package unnamed;

import android.view.View;

import androidx.core.view.GravityCompat;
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
        // kinds 1 and 2 both finish the pick. Kind 3 flips the album list. Other kinds throw.
        int i = this.kind;
        if (i != 0) {
            if (i == 1 || i == 2) {
                ((TedImagePickerActivity) this.owner).onMultiMediaDone();
            } else if (i == 3) {
                ((TedImagePickerActivity) this.owner).getBinding().setIsAlbumOpened(
                        !((TedImagePickerActivity) this.owner).getBinding().getIsAlbumOpened());
            } else {
                throw null;
            }
        } else {
            // The null checks come from the Kotlin toggle and open helpers; a null drawer layout
            // makes them throw before the drawer state is read.
            DrawerLayout drawerLayout = ((TedImagePickerActivity) this.owner).getBinding().drawerLayout;
            Intrinsics.checkExpressionValueIsNotNull(drawerLayout, "binding.drawerLayout");
            Intrinsics.checkParameterIsNotNull(drawerLayout, "$this$toggle");
            // Toggle: an open drawer is closed; otherwise the start-side drawer is opened with
            // animation.
            if (AppHelpers.isOpen(drawerLayout)) {
                AppHelpers.close(drawerLayout);
            } else {
                Intrinsics.checkParameterIsNotNull(drawerLayout, "$this$open");
                if (!AppHelpers.isOpen(drawerLayout)) {
                    drawerLayout.openDrawer(GravityCompat.START, true);
                }
            }
        }
    }
}
