/*
 * Supplies the fixed settings of one publication's build behind the AppConfig interface, which
 * AppConfigHolder exposes to the rest of the app. Most answers are constants. getExtraParams
 * assembles the request parameters from the platform, API version, app id and publication id, and
 * getActionLabel derives its text from isFavoriteEnabled.
 */
package app.config

object DefaultAppConfig : AppConfig {
    @JvmField
    val PUBLICATION_ID: Int? = 33481
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val APP_KEY = "kids"
    const val SHARE_ENABLED = true
    const val COMMENT_ENABLED = true
    const val LIKE_ENABLED = true
    const val FAVORITE_ENABLED = true

    override fun getAppName(): String = APP_KEY

    override fun getPublicationId(): Int? = PUBLICATION_ID

    override fun getArticleUrl(): String = "https://publisher.example/articles/300206422028703567/?embed=1"

    override fun getHomeUrl(): String = "https://publisher.example/app/"

    /**
     * Example: with the id 33481 the map holds platform=kids_android, apivc=3, app_id and
     * publication_id="33481". A null id leaves publication_id out.
     */
    override fun getExtraParams(): Map<String, String> {
        val params = hashMapOf("platform" to getPlatform(), "apivc" to getApiVersion())
        params["app_id"] = getAppId()
        getPublicationId()?.let { params["publication_id"] = it.toString() }
        return params
    }

    override fun isOfflineEnabled(): Boolean = true

    override fun isReadingModeEnabled(): Boolean = true

    override fun isDarkModeEnabled(): Boolean = false

    override fun isAutoLoginEnabled(): Boolean = false

    /**
     * Follows COMMENT_ENABLED, which AppConfigHolder.isCommentsEnabled also reads through this
     * method.
     */
    override fun isCommentEnabled(): Boolean = COMMENT_ENABLED

    override fun getShareTitle(): String = "栩栩多多"

    override fun getShareSubtitle(): String = "栩栩多多"

    override fun getShareUrl(): String = "https://publisher.example/articles/2430820419574513757/?embed=1"

    override fun isLikeEnabled(): Boolean = LIKE_ENABLED

    override fun isFavoriteEnabled(): Boolean = false

    /**
     * isFavoriteEnabled returns false here, so the label is always the second text.
     */
    override fun getActionLabel(): String = if (isFavoriteEnabled()) "马克" else "收藏"

    fun getAppId(): String = APP_ID

    fun getPlatform(): String = "kids_android"

    fun getApiVersion(): String = "3"

    override val isInternalBuild: Boolean = true

    override val isHybridEnabled: Boolean = true

    override val termsUrl: String = "https://reader.example/terms/?embed=1"

    override val privacyUrl: String = "https://reader.example/privacy/?embed=1"

    override fun isWechatEnabled(): Boolean = true

    override fun isMembershipEnabled(): Boolean = true

    override fun isLogoEnabled(): Boolean = true

    override fun isStandalone(): Boolean = false

    override fun skipsOnboarding(): Boolean = false

    /** Children's profiles (name, age, school) are filled in at registration. */
    override fun needsProfile(): Boolean = true

    override fun isSubscriberCountVisible(): Boolean = true
}
