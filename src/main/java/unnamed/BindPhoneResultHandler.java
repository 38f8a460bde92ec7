/*
 * Callback for an API result in the phone login fragment, with kind choosing the flow: kind 0
 * handles a bind-phone reply and kind 1 a verification-code login reply. Both re-enable the code
 * input first, then either show an error or finish the flow. Any other kind throws a
 * NullPointerException.
 */
package unnamed;

import com.google.android.material.textfield.TextInputEditText;
import com.eldabex.api.AccountResponse;
import com.eldabex.api.ApiResult;
import com.eldabex.api.ErrorInfo;

import app.account.MembershipBaseFragment;
import app.account.PhoneLoginFragment;
import com.eldabex.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BindPhoneResultHandler extends Lambda<Unit> implements Function1<ApiResult, Unit> {
    public final int kind;
    public final Object owner;

    public BindPhoneResultHandler(int kind, Object owner) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(ApiResult apiResult) {
        int i = this.kind;
        if (i != 0) {
            if (i == 1) {
                Intrinsics.checkNotNullParameter(apiResult, "it");
                TextInputEditText textInputEditText = (TextInputEditText) ((PhoneLoginFragment) this.owner).findCachedView(R.id.verify_code_input);
                Intrinsics.checkNotNullExpressionValue(textInputEditText, "verify_code_input");
                // The input is re-enabled on every reply, success or failure, so the user can edit
                // the code again after a failed attempt.
                textInputEditText.setEnabled(true);
                // A successful result finishes the flow only when it is an AccountResponse; a
                // successful result of any other type only leaves the input enabled.
                if (!apiResult.getOk()) {
                    MembershipBaseFragment phoneLoginFragment = (PhoneLoginFragment) this.owner;
                    StringBuilder sb = new StringBuilder();
                    sb.append("登录失败，");
                    // The error shown is the login-failure prefix plus the server's error
                    // description. When the error or its description is null, a default asking for
                    // a correct verification code is appended instead.
                    ErrorInfo error = apiResult.getError();
                    String desc = null;
                    if (error != null) {
                        desc = error.getDesc();
                    }
                    if (desc == null) {
                        desc = "请输入正确的验证码";
                    }
                    sb.append(desc);
                    phoneLoginFragment.showError(sb.toString());
                } else if (apiResult instanceof AccountResponse) {
                    ((PhoneLoginFragment) this.owner).finishFlow();
                }
                return Unit.INSTANCE;
            }
            throw null;
        }
        Intrinsics.checkNotNullParameter(apiResult, "it");
        TextInputEditText textInputEditText = (TextInputEditText) ((PhoneLoginFragment) this.owner).findCachedView(R.id.verify_code_input);
        Intrinsics.checkNotNullExpressionValue(textInputEditText, "verify_code_input");
        textInputEditText.setEnabled(true);
        if (!apiResult.getOk()) {
            MembershipBaseFragment phoneLoginFragment = (PhoneLoginFragment) this.owner;
            StringBuilder sb = new StringBuilder();
            sb.append("绑定失败，");
            ErrorInfo error = apiResult.getError();
            String desc = null;
            if (error != null) {
                desc = error.getDesc();
            }
            // For bind failures the fallback text says the phone number is already bound, so a
            // missing description is reported as that case.
            if (desc == null) {
                desc = "手机号已经绑定";
            }
            sb.append(desc);
            phoneLoginFragment.showError(sb.toString());
        } else if (apiResult instanceof AccountResponse) {
            ((PhoneLoginFragment) this.owner).finishFlow();
        }
        return Unit.INSTANCE;
    }
}
