package com.eldabex.action

/**
 * What a share sends, as the share sheet builds it and every share screen reads it: what is shared
 * ([type], [id]), its link ([url], the mini program [path], the original page [linkUrlWeb]), the
 * words ([title], [summary], [text]) and the pictures ([imageUrl] as a card's thumbnail,
 * [shareImageUrl] when the picture itself is sent, the rendered [posterUrl] and [screenshotUrl]).
 */
data class ShareTarget(
    var type: String? = null,
    var id: String? = null,
    val url: String? = null,
    val path: String? = null,
    val linkUrlWeb: String? = null,
    val title: String? = null,
    val summary: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val shareImageUrl: String? = null,
    val posterUrl: String? = null,
    val screenshotUrl: String? = null,
    val remark: String? = null,
    val shareTitle: String? = null,
    val caption: String? = null,
    val textDesc: String? = null,
    val code: String? = null,
    val noteId: String? = null,
    val fallbackText: String? = null,
    val userName: String? = null,
    val thumbResId: Int? = null
)
