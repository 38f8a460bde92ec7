/*
 * A parcelable note made of highlight marks over a document, carrying counts, likes, replies and a
 * list of similar notes folded into it. compareRange ranks notes: self notes first, then more
 * marks, then a larger highlighted length. mergeFromNotes uses that ranking to choose one leading
 * note from a group, puts the rest into its similarNotes and sums their counts. writeToParcel and
 * CREATOR must keep the same field order: a 1/0 int flag comes before each nullable nested object
 * and a size before each list, and similar notes are parceled recursively.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable
import app.util.AppHelpers.isSelfNote

data class Note(
  var id: Long = 0,
  val uid: Long = 0L,
  var user: User? = null,
  var createdTime: Long = 0L,
  var noteType: Int = 0,
  var pid: String = "",
  var start: Int = 0,
  var end: Int = 0,
  var publicationId: Int = 0,
  var listId: String? = null,
  var source: Int = 0,
  var marks: List<Highlight> = listOf(),
  var annotationType: Int = ANNOTATION_NONE,
  var annotation: Annotation? = null,
  var docId: Long = 0,
  var docIdString: String = "",
  var article: Article? = null,
  var topicId: Long = 0L,
  var topic: Topic? = null,
  var hasSimilar: Boolean = false,
  var similarNotes: List<Note> = listOf(),
  var count: Int = 0,
  var likedNumber: Int = 0,
  var isLiked: Boolean = false,
  var replyCount: Int = 0,
  var replies: List<Reply> = mutableListOf()
) : Parcelable {
  /**
   * Sums end minus start over all marks; for example, marks 0..10 and 5..8 give 10 + 3 = 13.
   */
  val totalRange
    get() = marks.sumBy {
      it.end - it.start
    }

  /**
   * A zero or negative count is treated as 1, so each note counts at least itself.
   */
  val adjustCount: Int
    get() = if (count <= 0) 1 else count

  /**
   * Takes the larger of the stored reply count and the number of loaded replies.
   */
  val adjustReplyCount: Int
    get() = if (replyCount < replies.size) replies.size else replyCount

  /**
   * Prefers the first mark's id and falls back to pid when there are no marks or that id is null
   * or empty.
   */
  val adjustPid: String
    get() {
      val id = marks.firstOrNull()?.id
      return if (id.isNullOrEmpty()) pid else id
    }

  /**
   * String.toLong throws NumberFormatException when docIdString is not a valid long.
   */
  fun adjustDocId() {
    docId = docIdString.toLong()
  }

  /**
   * Both ends of a mark's range are inclusive here.
   */
  fun inRange(pid: String, offset: Int): Boolean =
    marks.any { it.id == pid && offset in it.start..it.end }

  /**
   * A negative result means this note ranks ahead; a null other always loses. Example: two self
   * notes with two marks each and total ranges 13 and 10 give result 3, which returns -1.
   */
  fun compareRange(another: Note?): Int {
    return if (another == null) -1 else {
      if (isSelfNote(this) != isSelfNote(another)) {
        if (isSelfNote(this)) -1 else 1
      } else {
        if (marks.size != another.marks.size) {
          if (marks.size > another.marks.size) -1 else 1
        } else {
          val result = totalRange - another.totalRange
          when {
            result < 0 -> 1
            result > 0 -> -1
            else -> 0
          }
        }
      }
    }
  }

  /**
   * Compares only this subset of fields, and counts of 0 and 1 match because adjustCount is used.
   */
  override fun equals(other: Any?): Boolean {
    return other is Note && id == other.id && docId == other.docId && pid == other.pid &&
      start == other.start && adjustCount == other.adjustCount &&
      annotationType == other.annotationType && annotation == other.annotation &&
      similarNotes == other.similarNotes
  }

  /**
   * Requires non-null users on this note and each similar note. Keeps the first user per uid, with
   * this note's owner first.
   */
  fun toMarkUsers(): List<User> = (listOf(user!!) + similarNotes.map { it.user!! })
    .run {
      val savedSet = hashSetOf<Long>()
      val result = mutableListOf<User>()
      forEach {
        if (savedSet.add(it.uid)) {
          result.add(it)
        }
      }

      result
    }

  fun toPlainText(): String {
    // parseContentToElement must run before element is read. Text marks yield their start..end
    // substring, image marks their source, and anything else is dropped.
    return marks.mapNotNull { highlight ->
      highlight.parseContentToElement()
      when {
        highlight.element?.text != null -> {
          val content = highlight.element?.text?.text
          content!!.substring(highlight.start, highlight.end)
        }
        highlight.element?.image != null -> {
          highlight.element?.image?.source!!
        }
        else -> null
      }
    }.joinToString("\n")
  }

  /**
   * Puts this note first, then similar notes in order, and keeps only those whose annotationType
   * is not ANNOTATION_NONE.
   */
  fun toAnnotations(): List<Note> {
    return mutableListOf<Note>().apply {
      if (annotationType != ANNOTATION_NONE) {
        add(this@Note)
      }

      similarNotes.forEach {
        if (it.annotationType != ANNOTATION_NONE) {
          add(it)
        }
      }
    }
  }

  override fun describeContents(): Int = 0
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      writeLong(id)
      writeLong(uid)
      // This flag tells createFromParcel whether a User follows.
      if (user != null) {
        writeInt(1)
        user?.writeToParcel(this, 0)
      } else {
        writeInt(0)
      }
      writeLong(createdTime)
      writeInt(noteType)
      writeString(pid)
      writeInt(start)
      writeInt(end)
      writeInt(publicationId)
      writeString(listId)
      writeInt(source)
      // The size is written before the items so the reader knows how many to read back.
      writeInt(marks.size)
      for (mark in marks) {
        mark.writeToParcel(this, 0)
      }
      writeInt(annotationType)
      if (annotation != null) {
        writeInt(1)
        annotation?.writeToParcel(this, 0)
      } else {
        writeInt(0)
      }
      writeLong(docId)
      writeString(docIdString)
      if (article != null) {
        writeInt(1)
        article?.writeToParcel(this, 0)
      } else {
        writeInt(0)
      }
      writeLong(topicId)
      if (topic != null) {
        writeInt(1)
        topic?.writeToParcel(this, 0)
      } else {
        writeInt(0)
      }
      writeInt(if (hasSimilar) 1 else 0)
      writeInt(similarNotes.size)
      // Similar notes go through this same method, so their own similarNotes nest as well.
      for (note in similarNotes) {
        note.writeToParcel(this, 0)
      }
      writeInt(count)
      writeInt(likedNumber)
      writeInt(if (isLiked) 1 else 0)
      writeInt(replyCount)
      writeInt(replies.size)
      for (reply in replies) {
        reply.writeToParcel(this, 0)
      }
    }
  }

  companion object {
    const val ANNOTATION_NONE = 0
    const val ANNOTATION_TEXT = 1
    const val ANNOTATION_IMAGES = 2
    const val ANNOTATION_LINK = 3

    const val NOTE_TYPE_ARTICLE = 1
    const val NOTE_TYPE_IMAGE = 2
    const val NOTE_TYPE_TEXT = 3
    const val NOTE_TYPE_AUDIO = 4
    const val NOTE_TYPE_PLAIN = 5

    const val NOTE_SOURCE_NORMAL = 1
    const val NOTE_SOURCE_SELECTED = 2
    const val NOTE_SOURCE_ADMIN = 3

    @JvmField
    val CREATOR: Parcelable.Creator<Note> = object : Parcelable.Creator<Note> {
      // Reads fields in exactly the order writeToParcel writes them.
      override fun createFromParcel(parcel: Parcel): Note {
        val id = parcel.readLong()
        return Note(id = id, uid = parcel.readLong()).apply {
          if (parcel.readInt() != 0) {
            user = User.CREATOR.createFromParcel(parcel)
          }
          createdTime = parcel.readLong()
          noteType = parcel.readInt()
          // Asserts non-null because pid is declared non-nullable.
          pid = parcel.readString()!!
          start = parcel.readInt()
          end = parcel.readInt()
          publicationId = parcel.readInt()
          listId = parcel.readString()
          source = parcel.readInt()
          marks = mutableListOf<Highlight>().apply {
            repeat(parcel.readInt()) {
              add(Highlight.CREATOR.createFromParcel(parcel))
            }
          }
          annotationType = parcel.readInt()
          if (parcel.readInt() != 0) {
            annotation = Annotation.CREATOR.createFromParcel(parcel)
          }
          docId = parcel.readLong()
          docIdString = parcel.readString()!!
          if (parcel.readInt() != 0) {
            article = Article.CREATOR.createFromParcel(parcel)
          }
          topicId = parcel.readLong()
          if (parcel.readInt() != 0) {
            topic = Topic.CREATOR.createFromParcel(parcel)
          }
          hasSimilar = parcel.readInt() != 0
          similarNotes = mutableListOf<Note>().apply {
            repeat(parcel.readInt()) {
              // Calls itself recursively for nested similar notes.
              add(createFromParcel(parcel))
            }
          }
          count = parcel.readInt()
          likedNumber = parcel.readInt()
          isLiked = parcel.readInt() != 0
          replyCount = parcel.readInt()
          replies = mutableListOf<Reply>().apply {
            repeat(parcel.readInt()) {
              add(Reply.CREATOR.createFromParcel(parcel))
            }
          }
        }
      }

      override fun newArray(size: Int): Array<Note?> = arrayOfNulls(size)
    }

    /**
     * Returns null for an empty list. Otherwise it returns the best-ranked note, holding all the
     * others plus every input's similar notes.
     */
    fun mergeFromNotes(notes: List<Note>, groupId: String?): Note? {
      var resultNote: Note? = null
      var count = 0
      val similarNotes = mutableListOf<Note>()
      notes.forEach {
        // When groupId is given, notes whose pid differs add 1; the others add their adjustCount.
        // Example: counts 3 and 0 with no groupId give 3 + 1 = 4.
        count += if (groupId != null && it.pid != groupId) 1 else it.adjustCount
        val list = it.similarNotes
        similarNotes.addAll(list)
        // The copy drops its similar list, already pooled above, so it is not nested twice.
        val cloneNote = it.copy(similarNotes = listOf())
        // compareRange returns -1 against a null resultNote, so the first note always becomes the
        // leader.
        if (cloneNote.compareRange(resultNote) < 0) {
          if (resultNote != null) {
            // A leader that is replaced moves to the front of the similar list.
            similarNotes.add(0, resultNote!!)
          }
          resultNote = cloneNote
        } else {
          similarNotes.add(0, cloneNote)
        }
      }
      resultNote?.similarNotes = similarNotes
      resultNote?.count = count
      return resultNote
    }
  }
}
