package com.eldabex.model

/** One entry of the membership history: where days came from, and how long they are. */
data class InvitationRecord(val source: String = "", val duration: String = "")
