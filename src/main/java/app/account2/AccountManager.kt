package app.account2

import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.eldabex.account.AccountInfo
import com.eldabex.api.ApiRequest
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.eldabex.model.Membership
import com.eldabex.model.User
import com.google.gson.Gson
import org.jetbrains.anko.AnkoLogger

/**
 * The signed-in account: one LiveData of [AccountInfo] (reached as accountInfo, account and
 * accountState), kept in prefs "account", and the account actions whose bodies stand beside this
 * class in app.account2.
 */
class AccountManager(context: Context) : AnkoLogger {

    /** The account state; observe(observer) with no owner observes forever. */
    class AccountState : MutableLiveData<AccountInfo?>() {
        fun current(): AccountInfo? = value
        fun getAccount(): AccountInfo? = value

        fun update(info: AccountInfo?) {
            if (Looper.myLooper() == Looper.getMainLooper()) value = info else postValue(info)
        }

        fun observe(observer: Observer<AccountInfo?>) = observeForever(observer)
    }

    val context: Context = context
    val appContext: Context = context.applicationContext ?: context
    val gson = Gson()
    val accountState = AccountState()
    val accountInfo: AccountState get() = accountState
    val account: AccountState get() = accountState

    var filledProfile = false
    var onboardVersion = 0
    var onboardWandoujia = -1L

    private val prefs get() = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    @get:JvmName("isLoginState")
    val isLogin: Boolean
        get() = accountState.value?.isLogin == true

    fun isLogin(): Boolean = isLogin
    fun isLoggedIn(): Boolean = isLogin

    @get:JvmName("isProState")
    val isPro: Boolean
        get() = accountState.value?.membership?.isPro == true

    fun isPro(): Boolean = isPro

    fun getUid(): Long? = accountState.value?.user?.uid
    fun userId(): Long? = getUid()

    val isOnboarded: Boolean
        get() = onboardVersion > 0

    /** The guide counts as finished once onboarding of the current version is done. */
    val isGuideFinished: Boolean
        get() = onboardVersion >= ONBOARD_VERSION

    /**
     * Stores a new state of the account, each part defaulting to what is held now, and keeps it
     * in prefs.
     */
    fun updateAccountInfo(
        token: String? = accountState.value?.token,
        user: User? = accountState.value?.user,
        membership: Membership? = accountState.value?.membership
    ) {
        val info = AccountInfo(token, user, membership)
        accountState.update(info)
        prefs.edit().putString("account", gson.toJson(info)).apply()
    }

    /** Marks onboarding of the current version done. */
    fun markOnboarded() {
        onboardVersion = ONBOARD_VERSION
        prefs.edit().putInt("onboard_version", ONBOARD_VERSION).apply()
    }

    fun clearStoredAccount() {
        prefs.edit().remove("account").apply()
    }

    fun logout() {
        accountState.update(null)
        clearStoredAccount()
    }

    /** Fetches the signed-in user again and keeps it; logged out, there is nothing to fetch. */
    fun refresh(caller: Caller?) {
        if (!isLogin) return
        val request = ApiRequest.get("/v1/account.profile")
        val poolContext = PoolContext(appContext)
        GlobalScope.launch(Pool.UI) { UpdateAccountCoroutine(poolContext, request, this@AccountManager, caller)(this) }
    }

    fun refreshAccount(caller: Caller) = refresh(caller)

    companion object {
        const val ONBOARD_VERSION = 2
        @get:JvmName("instance")
        lateinit var instance: AccountManager

        @JvmStatic
        fun getInstance(): AccountManager = instance
    }
}
