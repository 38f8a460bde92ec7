/*
 * Every account action follows one path: it builds an ApiRequest, then passes a body from this
 * package to launch, which runs it on the UI pool. Within this class, state changes go through
 * updateAccountInfo and logout, which update the LiveData first and the prefs copy second, and
 * AccountState delivers each change to observers on the main thread. The companion's instance is
 * lateinit and must be assigned before any screen or helper reads it.
 */
package app.account2

import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.eldabex.account.AccountInfo
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Method
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.CoroutineScope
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
            // On the main thread the value changes at once. Elsewhere postValue hands it to the
            // main thread, so an immediate read still sees the old value, and only the last of
            // several quick posts reaches observers.
            if (Looper.myLooper() == Looper.getMainLooper()) value = info else postValue(info)
        }

        /**
         * Such an observer stays registered until removeObserver is called with it.
         */
        fun observe(observer: Observer<AccountInfo?>) = observeForever(observer)
    }

    val context: Context = context
    /**
     * Each request's PoolContext is built on this; it falls back to the given context when there
     * is no application context.
     */
    val appContext: Context = context.applicationContext ?: context
    val gson = Gson()
    val accountState = AccountState()
    /**
     * accountInfo and account return the same object, so observers of any of the three names see
     * the same changes.
     */
    val accountInfo: AccountState get() = accountState
    val account: AccountState get() = accountState

    /**
     * These three start at their defaults on each construction: profile not filled, onboarding 0
     * (never done), and migration -1 (offer not answered).
     */
    var filledProfile = false
    var onboardVersion = 0
    var onboardWandoujia = -1L

    private val prefs get() = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * The getter is renamed so it doesn't clash on the JVM with the isLogin() function below; the
     * same holds for isPro and isProState.
     */
    @get:JvmName("isLoginState")
    val isLogin: Boolean
        get() = accountState.value?.isLogin == true

    fun isLogin(): Boolean = isLogin
    fun isLoggedIn(): Boolean = isLogin

    @get:JvmName("isProState")
    val isPro: Boolean
        get() = accountState.value?.membership?.isPro == true

    fun isPro(): Boolean = isPro

    /**
     * Null while logged out or while no user is held.
     */
    fun getUid(): Long? = accountState.value?.user?.uid
    fun userId(): Long? = getUid()

    /**
     * Example: onboardVersion 1 counts as onboarded, but the guide needs 2 to count as finished.
     */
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
        // Defaults are evaluated at the call, so updateAccountInfo(membership = m) keeps the held
        // token and user and replaces only the membership.
        val info = AccountInfo(token, user, membership)
        accountState.update(info)
        // Stored as Gson JSON under key "account"; apply writes to disk in the background.
        prefs.edit().putString("account", gson.toJson(info)).apply()
    }

    /** Marks onboarding of the current version done. */
    fun markOnboarded() {
        // Sets version 2, so isOnboarded and isGuideFinished both become true together.
        onboardVersion = ONBOARD_VERSION
        prefs.edit().putInt("onboard_version", ONBOARD_VERSION).apply()
    }

    fun clearStoredAccount() {
        prefs.edit().remove("account").apply()
    }

    fun logout() {
        // Observers see null before the stored copy is removed; filledProfile and the onboarding
        // fields are left as they are.
        accountState.update(null)
        clearStoredAccount()
    }

    /** Fetches the signed-in user again and keeps it; logged out, there is nothing to fetch. */
    fun refresh(caller: Caller?) {
        // Logged out, it returns without a request, and caller is never used.
        if (!isLogin) return
        val request = ApiRequest.get("/v1/account.profile")
        launch { UpdateAccountCoroutine(it, request, this@AccountManager, caller)(this) }
    }

    fun refreshAccount(caller: Caller) = refresh(caller)

    /** Logged in, refreshes the account and hands it back; logged out, null. */
    fun requireLogin(caller: Caller?): AccountInfo? {
        refresh(caller)
        // launch only starts the refresh, so this returns the state already held, which needn't
        // reflect the refresh yet; held state without a token returns null.
        return accountState.value?.takeIf { it.isLogin }
    }

    fun requireLoginSilently() {
        refresh(null)
    }

    /** Runs an account request's body on the UI pool; the body sends the request off it. */
    private fun launch(task: suspend CoroutineScope.(PoolContext<*>) -> Unit) {
        val poolContext = PoolContext(appContext)
        // GlobalScope ties the job to no screen, so closing a screen doesn't cancel a request in
        // flight.
        GlobalScope.launch(Pool.UI) { task(poolContext) }
    }

    /** Sends an SMS code to the phone, for the session the login form made. */
    fun sendVerification(phone: String, session: String, caller: Caller) {
        val request = ApiRequest.Builder("/v1/account.sendVerifyCode").apply {
            method = Method.POST
            // Sent anonymous, as authByPhone is; changePhone and the profile requests leave this
            // unset.
            isAnonymous = true
            params = mapOf("phone" to phone, "session" to session)
        }.build()
        launch { sendVerifyCode(it, request, caller) }
    }

    /** Logs in with the phone and the code sent to it, and keeps the account. */
    fun loginWithPhone(phone: String, session: String, code: String, caller: Caller) {
        val request = ApiRequest.Builder("/v1/account.authByPhone").apply {
            method = Method.POST
            isAnonymous = true
            params = mapOf("phone" to phone, "session" to session, "code" to code)
        }.build()
        launch { PhoneLoginFetcher(it, request, this@AccountManager, caller).run() }
    }

    /** Binds the phone, proven by the code sent to it, to the signed-in account. */
    fun changePhone(phone: String, session: String, code: String, caller: Caller) {
        val request = ApiRequest.Builder("/v1/account.changePhone").apply {
            method = Method.POST
            params = mapOf("phone" to phone, "session" to session, "code" to code)
        }.build()
        launch { changePhone(it, request, this@AccountManager, caller) }
    }

    /** Changes the user's name, avatar or intro; the server answers with the user, which is kept. */
    fun updateProfile(name: String? = null, avatar: String? = null, desc: String? = null, caller: Caller? = null) {
        val request = ApiRequest.Builder("/v1/account.updateProfile").apply {
            method = Method.POST
            // Only the fields given are sent: name "a" alone gives {name=a}, and no fields give an
            // empty map.
            params = listOfNotNull(name?.let { "name" to it }, avatar?.let { "avatar" to it }, desc?.let { "desc" to it }).toMap()
        }.build()
        launch { UpdateAccountCoroutine(it, request, this@AccountManager, caller)(this) }
    }

    /** Sends the registration form; once the server has it the profile counts as filled. */
    fun updateProfile(data: Map<String, String>, caller: Caller) {
        val request = ApiRequest.Builder("/v2/user.profile.update").apply {
            method = Method.POST
            params = data
        }.build()
        launch { UpdateProfileTask(it, request, this@AccountManager, caller).execute() }
    }

    /** Asks whether the registration form was filled, unless this device already knows it was. */
    fun syncedProfile(caller: Caller) {
        if (filledProfile) {
            // Answers at once, on the calling thread, with an ok result and no request; a null
            // callback means nothing happens.
            caller.callback?.invoke(ApiResult().apply { ok = true })
            return
        }
        val request = ApiRequest.get("/v2/user.profile.get")
        launch { syncProfileCoroutine(it, request, caller) }
    }

    fun markProfileFilled() {
        filledProfile = true
        // The flag lives in memory, while prefs gets the time it was set, as a Long under
        // "filled_profile".
        prefs.edit().putLong("filled_profile", System.currentTimeMillis()).apply()
    }

    /** Unlocks Pro with an invitation code; the membership the server answers with is kept. */
    fun useTicket(context: Context, ticket: String, caller: Caller) {
        val request = ApiRequest.Builder("/v2/user.app.useTicket").apply {
            method = Method.POST
            params = mapOf("ticket" to ticket)
        }.build()
        launch { unlockCoroutine(it, request, caller) }
    }

    /**
     * Subscribes to the lists and follows the users picked during onboarding, then moves over
     * whatever the old service's account held.
     */
    fun batchSubscribe(context: Context, listIds: List<String>, userIds: List<String>, caller: Caller) {
        val request = ApiRequest.Builder("/v2/user.subscription.batch").apply {
            method = Method.POST
            // Ids are joined with commas: ["1","2"] gives "1,2", and an empty list gives an empty
            // string.
            params = mapOf("list_ids" to listIds.joinToString(","), "user_ids" to userIds.joinToString(","))
        }.build()
        // The given caller is wrapped in MigrateUserCallback, so whatever the subscription
        // returns, migrateUser runs next and the caller receives the migration's reply instead.
        launch { MigrateTask(it, request, Caller(context, MigrateUserCallback(this@AccountManager, context, caller))).invoke() }
    }

    /** Moves the subscriptions and favourites of the old service's account kept here into this account. */
    fun migrateUser(context: Context, caller: Caller) {
        val request = ApiRequest.Builder("/v2/user.migrate.wandoujia").apply {
            method = Method.POST
            // Sends the held id as text: -1 when the offer was never answered, 0 when it was
            // declined.
            params = mapOf("wandoujia_uid" to onboardWandoujia.toString())
        }.build()
        launch { MigrateTask(it, request, caller).invoke() }
    }

    /** Keeps the old service's account id, or 0 when the user chose not to migrate. */
    fun saveWandoujiaUid(uid: Long?) {
        // null is stored as 0, which tells a declined offer apart from the -1 of an unanswered
        // one.
        onboardWandoujia = uid ?: 0L
        prefs.edit().putLong("onboard_wandoujia", onboardWandoujia).apply()
    }

    /** The user has answered the migration offer, either way. */
    fun isWandoujiaOnboarded(): Boolean = onboardWandoujia >= 0

    /** Fetches the membership again and keeps it. */
    fun queryMembership(context: Context, caller: Caller) {
        val request = ApiRequest.get("/v2/user.app.queryMembership")
        launch { unlockCoroutine(it, request, caller) }
    }

    companion object {
        const val ONBOARD_VERSION = 2
        /**
         * Renamed so the getter doesn't clash with getInstance below; reading it before assignment
         * throws UninitializedPropertyAccessException.
         */
        @get:JvmName("instance")
        lateinit var instance: AccountManager

        @JvmStatic
        fun getInstance(): AccountManager = instance
    }
}
