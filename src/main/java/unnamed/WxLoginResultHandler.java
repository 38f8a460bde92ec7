/*
 * Callback for API results that reach the WeChat entry activity, with kind choosing the handling;
 * each handled kind finishes the activity. Kinds 0 and 2 only null-check the result and finish.
 * Kind 1, on success, builds account info from the response's token and user and starts the login
 * screen in bind mode with it before finishing; on failure it only finishes. Other kinds throw a
 * NullPointerException.
 */
package unnamed;

import android.content.Context;

import com.eldabex.account.AccountInfo;
import com.eldabex.api.AccountResponse;
import com.eldabex.api.ApiResult;
import com.eldabex.page.account.LoginActivity;
import com.eldabex.wxapi.WXEntryActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WxLoginResultHandler extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    public final int kind;
    public final Object owner;

    public WxLoginResultHandler(int kind, Object owner) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(ApiResult apiResult) {
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    Intrinsics.checkNotNullParameter(apiResult, "it");
                    ((WXEntryActivity) this.owner).finish();
                    return Unit.INSTANCE;
                }
                throw null;
            } else {
                Intrinsics.checkNotNullParameter(apiResult, "result");
                if (apiResult.getOk()) {
                    // A successful kind 1 result must be an AccountResponse, since this cast is
                    // unchecked and throws ClassCastException for any other type.
                    AccountResponse accountResponse = (AccountResponse) apiResult;
                                        Context context = (WXEntryActivity) this.owner;
                    AccountInfo accountInfo = new AccountInfo(accountResponse.getToken(), accountResponse.getUser(), null);
                    Intrinsics.checkNotNullParameter(context, "context");
                    context.startActivity(
                            LoginActivity.Companion.createIntent(context, "bind", new String[0], new String[0], accountInfo));
                }
                ((WXEntryActivity) this.owner).finish();
                return Unit.INSTANCE;
            }
        } else {
            Intrinsics.checkNotNullParameter(apiResult, "it");
            ((WXEntryActivity) this.owner).finish();
            return Unit.INSTANCE;
        }
    }
}
