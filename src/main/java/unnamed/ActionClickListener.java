/*
 * One click listener class serves two buttons, chosen by kind, and casts owner to
 * WechatLoginFragment in both. Kind 0 sends a WeChat auth request with state "login", kind 1 moves
 * the fragment to the phone-login step, and any other kind throws a NullPointerException.
 */
package unnamed;

import android.view.View;

import app.account.AccountAction;
import app.account.WechatLoginFragment;
import app.account2.WeChatShareHelper;

import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ActionClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        if (i == 0) {
            WeChatShareHelper wechatContext = ((WechatLoginFragment) this.owner).wechatContext;
            // wechatContext must be set before a kind 0 click; if it is still null, an
            // UninitializedPropertyAccessException is thrown and the throw null after it is never
            // reached.
            if (wechatContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("wechatContext");
                throw null;
            }
            wechatContext.sendAuth("login");
        } else if (i != 1) {
            throw null;
        } else {
            ((WechatLoginFragment) this.owner).goToStep(AccountAction.LOGIN_PHONE);
        }
    }
}
