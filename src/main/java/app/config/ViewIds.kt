package app.config

/** The app's view ids (R.id), under the name its screens use. */
typealias ViewIds = com.eldabex.R.id
