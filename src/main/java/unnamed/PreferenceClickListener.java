/*
 * Preference click handler whose kind picks both the action and the owner's type. Kind 0 expects
 * account info and opens a support message prefilled with the user's uid. Kinds 1 to 3 expect the
 * clicked Preference and use its context to start the login screen in bind mode or open a
 * migration deep link. Each handled kind returns true, marking the click as consumed; other kinds
 * throw a NullPointerException.
 */
package unnamed;

import android.content.Context;

import androidx.preference.Preference;

import app.deeplink.DeepLinkRouter;
import app.intercom.IntercomManager;

import com.eldabex.account.AccountInfo;
import com.eldabex.model.User;
import com.eldabex.page.account.LoginActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object owner;

    public PreferenceClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        Long l = null;
        switch (this.kind) {
            case 0:
                // Any exception in this block, including a missing messaging-manager instance, is
                // caught and printed, so the click still returns true.
                try {
                    IntercomManager intercomManager = IntercomManager.instance;
                    if (intercomManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("instance");
                        throw null;
                    }
                    // For uid 42 the prefill is the bracketed tag followed by "42 / "; with no
                    // user, l stays null and "null" is appended instead.
                    StringBuilder t = new StringBuilder().append("[注销账号] ");
                    User user = ((AccountInfo) this.owner).getUser();
                    if (user != null) {
                        l = Long.valueOf(user.getUid());
                    }
                    t.append(l);
                    t.append(" / ");
                    intercomManager.openMessageComposer(t.toString());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 1:
                                Context context = ((Preference) this.owner).getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                // Kinds 1 and 2 run identical code: the login screen in bind mode with empty extra
                // arrays.
                LoginActivity.Companion.start(context, "bind", new String[0], new String[0]);
                break;
            case 2:
                                Context context2 = ((Preference) this.owner).getContext();
                Intrinsics.checkNotNullExpressionValue(context2, "context");
                LoginActivity.Companion.start(context2, "bind", new String[0], new String[0]);
                break;
            case 3:
                DeepLinkRouter deepLinkRouter = new DeepLinkRouter("qingmang://migrate");
                Context context3 = ((Preference) this.owner).getContext();
                Intrinsics.checkNotNullExpressionValue(context3, "context");
                deepLinkRouter.open(context3);
                break;
            default:
                throw null;
        }
        return true;
    }
}
