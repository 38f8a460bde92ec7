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
}
