package app.config

object AppConfigHolder {
    /**
     * Always DefaultAppConfig, so every caller reads the same singleton.
     */
    @JvmField
    val config: AppConfig = DefaultAppConfig

    /** Who runs the service, as the invitation rules name it. */
    fun operatorName(): String = config.getShareTitle()

    /** The full reader, with subscriptions and their management, rather than a single publication's app. */
    fun isFullVersion(): Boolean = config.getPublicationId() == null

    /** The full article screen, with the reader's own toolbar actions. */
    fun isFullMode(): Boolean = isFullVersion()

    fun isBottomBarMode(): Boolean = !isFullMode()

    fun publicationId(): Int? = config.getPublicationId()

    @JvmField
    val defaultPublicationId: Int? = config.getPublicationId()

    /** The app's name where shared text signs it, and the id people search to find it. */
    val userName: String get() = config.getShareTitle()
    val userId: String get() = "com.eldabex"

    fun userAgreementUrl(): String = config.termsUrl
    fun privacyPolicyUrl(): String = config.privacyUrl

    fun isWechatEnabled(): Boolean = config.isWechatEnabled()
    fun isWechatTipEnabled(): Boolean = config.isWechatEnabled()
    fun isMembershipEnabled(): Boolean = config.isMembershipEnabled()
    fun isProfileRequired(): Boolean = config.needsProfile()
    fun isFooterEnabled(): Boolean = isFullMode()
    fun isCommentsEnabled(): Boolean = config.isCommentEnabled()

    /** Long screenshots are made by the share service. */
    const val isLongImageEnabled: Boolean = true

    /** Compact articles leave no extra room above sections. */
    const val compactMode: Boolean = false
}
