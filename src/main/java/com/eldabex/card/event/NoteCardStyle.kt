package com.eldabex.card.event

/** The background a note card draws: none, a gray panel, or light on a dark page. */
enum class NoteCardStyle { None, Gray, Light }
