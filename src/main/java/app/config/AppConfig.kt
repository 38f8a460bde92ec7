package app.config

interface AppConfig {
    fun getAppName(): String
    /**
     * May return null; callers must handle a missing id.
     */
    fun getPublicationId(): Int?
    fun getArticleUrl(): String
    fun getHomeUrl(): String
    fun getExtraParams(): Map<String, String>
    fun isOfflineEnabled(): Boolean

    fun isReadingModeEnabled(): Boolean
    fun isDarkModeEnabled(): Boolean
    fun isAutoLoginEnabled(): Boolean
    fun isCommentEnabled(): Boolean
    fun isLikeEnabled(): Boolean
    fun isFavoriteEnabled(): Boolean

    fun getShareTitle(): String
    fun getShareSubtitle(): String
    fun getShareUrl(): String

    fun getActionLabel(): String

    /** Internal builds show the notification, copyright and about settings and check upgrades from the version entry. */
    val isInternalBuild: Boolean
    val isHybridEnabled: Boolean
    val termsUrl: String
    val privacyUrl: String
    fun isWechatEnabled(): Boolean
    fun isMembershipEnabled(): Boolean
    fun isLogoEnabled(): Boolean
    /** A standalone build is installed outside a store, so it checks for upgrades itself. */
    fun isStandalone(): Boolean
    fun skipsOnboarding(): Boolean
    fun needsProfile(): Boolean
    fun isSubscriberCountVisible(): Boolean
}
