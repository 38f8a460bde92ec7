package unnamed;

import android.content.Context;

import com.eldabex.account.AccountInfo;
import com.eldabex.api.AccountResponse;
import com.eldabex.api.ApiResult;
import com.eldabex.page.account.LoginActivity;
import com.eldabex.wxapi.WXEntryActivity;

import j.Unit;
import j.w.b.Function1;
import j.w.c.Intrinsics;
import j.w.c.Lambda;

public final class WxLoginResultHandler extends Lambda implements Function1<ApiResult, Unit> {
    public final int kind;
    public final Object owner;

    public WxLoginResultHandler(int i, Object obj) {
        super(1);
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Unit invoke(ApiResult apiResult) {
        // owner is a WXEntryActivity for every kind, and each handled kind finishes it. Kinds
        // outside 0 to 2 throw.
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    Intrinsics.e(apiResult, "it");
                    ((WXEntryActivity) this.owner).finish();
                    return Unit.a;
                }
                throw null;
            } else {
                Intrinsics.e(apiResult, "result");
                // Only a successful result is cast, and it must be an AccountResponse or a
                // ClassCastException is thrown. The new AccountInfo goes to the bind login screen
                // before this activity finishes.
                if (apiResult.getOk()) {
                    AccountResponse accountResponse = (AccountResponse) apiResult;
                    LoginActivity.Companion companion = LoginActivity.companion;
                    Context context = (WXEntryActivity) this.owner;
                    AccountInfo accountInfo = new AccountInfo(accountResponse.getToken(), accountResponse.getUser(), null, 4, null);
                    Intrinsics.e(context, "context");
                    context.startActivity(
                            LoginActivity.Companion.createIntent(companion, context, "bind", null, null, accountInfo, 12));
                }
                ((WXEntryActivity) this.owner).finish();
                return Unit.a;
            }
        } else {
            Intrinsics.e(apiResult, "it");
            ((WXEntryActivity) this.owner).finish();
            return Unit.a;
        }
    }
}
