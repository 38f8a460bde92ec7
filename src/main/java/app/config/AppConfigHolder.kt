package app.config

object AppConfigHolder {
    /**
     * Always DefaultAppConfig, so every caller reads the same singleton.
     */
    @JvmField
    val config: AppConfig = DefaultAppConfig
}
