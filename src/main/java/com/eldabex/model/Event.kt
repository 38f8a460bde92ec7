package com.eldabex.model

/**
 * An empty list gives null, and a single note gets an empty similarNotes.
 */
fun List<Note>.buildAsSimilar() = run {
  if (isNotEmpty()) first().copy(similarNotes = emptyList()).also { note ->
    if (size > 1) note.similarNotes = subList(1, size)
  } else null
}
