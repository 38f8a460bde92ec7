package com.eldabex.model

/**
 * One row of a feed: its [type] ("article", "note", "user", "list", "topic", "section", …) says
 * which card draws it, and [type_id] / [styleType] which variant; the item itself is in the field
 * of its kind.
 */
data class Event(
    val type: String = "",
    val id: Long = 0,
    val type_id: String? = null,
    val styleType: String? = null,
    val isRead: Boolean = false,
    val needPay: Boolean = false,
    val docId: Long = 0,
    val title: String? = null,
    val isSubscribed: Boolean = false,
    val progress: Float = 0f,
    val count: Int = 0,
    val image: Image? = null,
    val section: Section? = null,
    var listInfo: ListInfo? = null,
    val listsInfo: List<ListInfo>? = emptyList(),
    val contextListInfo: ListInfo? = null,
    val originalListInfo: ListInfo? = null,
    val article: Article? = null,
    val note: Note? = null,
    val user: User? = null,
    val highlights: List<Highlight>? = null,
    val topic: Topic? = null,
    val category: Category? = null,
    val message: String? = null
) : Renderable {
    /** Chosen by the user in a selection list; null when the row can't be chosen. */
    @Transient
    var isSelected: Boolean? = null
}

/**
 * An empty list gives null, and a single note gets an empty similarNotes.
 */
fun List<Note>.buildAsSimilar() = run {
  if (isNotEmpty()) first().copy(similarNotes = emptyList()).also { note ->
    if (size > 1) note.similarNotes = subList(1, size)
  } else null
}
