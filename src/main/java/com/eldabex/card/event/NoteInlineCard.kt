/*
 * Renders one note annotation as an inline card inside an event list and wires its open, like and
 * reply actions. bind fills the text, image, video, colors, background, date label and actions
 * from the event's note. bindNote reuses bind for every annotation note of a note, building one
 * child view per note in a container. Like and reply taps check the AccountManager login state
 * first. Replies either open the web page or, with attachSingleCard, show a dialog and an inline
 * reply list that bindReplies rebuilds. The Note object is shared state: the like handler changes
 * its liked flag and count, and the update helpers read them back.
 */
package com.eldabex.card.event

import app.net.bindUserAvatars
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.jzvd.JZDataSource
import cn.jzvd.JZMediaSystem
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.eldabex.R
import com.eldabex.card.Card
import com.eldabex.card.CardHolder
import com.eldabex.model.Event
import com.eldabex.model.Note
import com.eldabex.model.User
import com.eldabex.page.account.LoginActivity
import com.eldabex.raml.model.HElement

import app.action.LikeActionManager
import app.deeplink.DeepLinkRouter
import com.eldabex.api.Caller
import app.account2.AccountManager
import app.mark.span.appendSpans
import app.ui.theme.ThemeHelper
import app.net.TimeFormatter
import app.net.inflate
import app.net.startDialog
import app.net.showKeyboard
import app.util.AppHelpers
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Shows one note annotation inside an event card. backgroundType picks the background and text
 * colors. attachSingleCard turns on the inline reply list and reply dialog; without it, replying
 * opens the web page instead.
 */
open class NoteInlineCard(parent: ViewGroup, holder: CardHolder<Event>?, private val backgroundType: NoteCardStyle = NoteCardStyle.Gray, private val attachSingleCard: Boolean = false) : Card<Event>(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_annotation_inline

    /**
     * The view is cast to ViewGroup, and all later lookups go through it with the annotation
     * layout's ids.
     */
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // Holds the source label for the date line. It stays empty unless a source branch below
        // sets it.
        var tabText = ""

        // Events bound here must carry a note, or bind throws.
        val note = event.note!!
        // A read event gets the author's name in front of its text.
        val passed = event.isRead
        // A null selection flag counts as not selected. A selected event takes the
        // colorOnSecondary text colors below.
        val singleCard = event.isSelected ?: false

        with(view as ViewGroup) {
            // Tapping anywhere on the card opens the note's web page, built from the note id.
            onClick {
                context.startActivity(DeepLinkRouter.createWebIntent(context, DeepLinkRouter.buildUrl("notes/" + note.id)))
            }

            var annotationText: CharSequence? = null

            // RAML content wins over plain text. If both are empty, annotationText stays null.
            if (note.annotation != null && !note.annotation?.raml.isNullOrEmpty()) {
                annotationText = HElement.formatRamlToText(note.annotation!!.raml)
            } else if (note.annotation != null && !note.annotation?.text.isNullOrEmpty()) {
                annotationText = note.annotation!!.text
            }

            // For read events the author name is prefixed, giving "name · text". With no
            // annotation it is just the name. A missing name leaves " · text".
            if (passed) {
                val name = note.user?.name ?: ""
                if (annotationText != null) {
                    // TextUtils.concat keeps the spans of formatted RAML text, so rich formatting
                    // survives the name prefix.
                    annotationText = android.text.TextUtils.concat(name, " · ", annotationText)
                } else {
                    annotationText = name
                }
            }
            val tag = loggerTag
            if (Log.isLoggable(tag, Log.INFO)) {
                Log.i(tag, "annotation text is " + annotationText)
            }
            // Also true when the event is read, there is no annotation and the author name is
            // empty.
            if (TextUtils.isEmpty(annotationText)) {
                findViewById<TextView>(R.id.annotation_text).visibility = View.GONE
            } else {
                // The text appearance depends on whether an image sits next to the text.
                if (note.annotation?.images == null || note.annotation?.images?.isEmpty() == true) {
                    // Body2 is used when the text stands alone, and Caption1 when an image is
                    // shown next to it.
                    ThemeHelper.instance.applyTextAppearance(findViewById<TextView>(R.id.annotation_text), R.attr.textAppearanceBody2)
                } else {
                    ThemeHelper.instance.applyTextAppearance(findViewById<TextView>(R.id.annotation_text), R.attr.textAppearanceCaption1)
                }
                findViewById<TextView>(R.id.annotation_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.annotation_text).text = annotationText
            }
            // Image and video visibility are decided apart from the text, so one note can show
            // text, an image and a video together.
            if (note.annotation?.images == null || note.annotation?.images?.isEmpty() == true) {
                findViewById<ImageView>(R.id.annotation_image).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.annotation_image).visibility = View.VISIBLE
                // Only the first image is shown, and below only the first video.
                Glide.with(this).load(note.annotation!!.images!![0].url).into(findViewById<ImageView>(R.id.annotation_image))
            }
            if (note.annotation?.videos == null || note.annotation?.videos?.isEmpty() == true) {
                findViewById<JzvdStd>(R.id.annotation_video).visibility = View.GONE
            } else {
                findViewById<JzvdStd>(R.id.annotation_video).visibility = View.VISIBLE
                with (findViewById<JzvdStd>(R.id.annotation_video)) {
                    // Sets up the player with the first video's URL and JZMediaSystem as its media
                    // engine. Nothing here starts playback.
                    setUp(JZDataSource(note.annotation!!.videos!!.first().url, null), 0, JZMediaSystem::class.java)
                }
            }

            // Text colors are picked in this order: selected event, then the None style, then the
            // user's own note, then the default. The None branch and the default branch use the
            // same pair.
            if (singleCard) {
                // The gray color is colorOnSecondary passed through getAlphaColor with 60.
                val mainColor = ThemeHelper.instance.getThemeAttr(context, R.attr.colorOnSecondary)
                val grayColor = ThemeHelper.instance.getAlphaColor(context, R.attr.colorOnSecondary, 60)
                applyTheme(mainColor, grayColor)
            } else if (backgroundType == NoteCardStyle.None) {
                val mainColor = ThemeHelper.instance.getThemeAttr(context, R.attr.colorOnCanvas)
                val grayColor = ThemeHelper.instance.getThemeAttr(context, R.attr.gray60)
                applyTheme(mainColor, grayColor)
            } else if (AppHelpers.isSelfNote(note)) {
                // A user's own note uses colorOnQingmang, with the same alpha treatment as a
                // selected card.
                val mainColor = ThemeHelper.instance.getThemeAttr(context, R.attr.colorOnQingmang)
                val grayColor = ThemeHelper.instance.getAlphaColor(context, R.attr.colorOnQingmang, 60)
                applyTheme(mainColor, grayColor)
            } else {
                val mainColor = ThemeHelper.instance.getThemeAttr(context, R.attr.colorOnCanvas)
                // 画布上的灰色文字
                val grayColor = ThemeHelper.instance.getThemeAttr(context, R.attr.gray60)
                applyTheme(mainColor, grayColor)
            }

            // The background uses its own order. The None style comes first, even for the user's
            // own notes, and it also removes padding. Selection never affects the background.
            // Styles other than None and Gray get gray7.
            if (backgroundType == NoteCardStyle.None) {
                setBackgroundColor(context.resources.getColor(android.R.color.transparent))
                setPadding(0, 0, 0, 0)
            } else if (AppHelpers.isSelfNote(note)) {
                // A user's own note gets the colorQingmangLight background with either the Gray or
                // the Light style.
                val colorBackground = ThemeHelper.instance.getThemeAttr(context, R.attr.colorQingmangLight)
                setBackgroundColor(colorBackground)
            } else if (backgroundType == NoteCardStyle.Gray) {
                val colorBackground = ThemeHelper.instance.getThemeAttr(context, R.attr.colorCanvas)
                setBackgroundColor(colorBackground)
            } else {
                val colorBackground = ThemeHelper.instance.getThemeAttr(context, R.attr.gray7)
                setBackgroundColor(colorBackground)
            }

            // The relative time is always shown. The source label, when chosen, is appended to it.
            var dateText = TimeFormatter.formatRelativeTime(note.createdTime)
            // The source label is hidden for the user's own notes and for followed authors.
            // Sources other than selected and admin get no label. Example: "<relative time> · 主播".
            if (AppHelpers.isSelfNote(note) || note.user?.isFollowed == true) {
                tabText = ""
            } else if (note.source == Note.NOTE_SOURCE_SELECTED) {
                tabText = "先锋读者"
            } else if (note.source == Note.NOTE_SOURCE_ADMIN) {
                tabText = "主播"
            }
            // The separator is added only when a label was chosen, so own notes and unlabeled
            // notes show the time alone.
            if (tabText.isNotEmpty()) {
                dateText += " · $tabText"
            }
            findViewById<TextView>(R.id.annotation_date).text = dateText

            // Listeners are set again on every bind, so a recycled view never acts on a previous
            // note.
            bindLikeAction(this, note)
            bindReplyAction(this, note)
            bindReplies(findViewById<LinearLayout>(R.id.replies), note)
        }
    }

    /**
     * Liking flips the local flag, redraws the icon and sends the new state through
     * LikeActionManager. Logged-out users are sent to login instead.
     */
    private fun bindLikeAction(self: ViewGroup, note: Note) {
        // The current state is drawn before the listener is attached, so a rebound view shows this
        // note's like state at once.
        updateLikeStatus(self, note)
        self.findViewById<View>(R.id.like_bar)?.setOnClickListener {
            if (AccountManager.instance.isLogin) {
                // The flag flips first and the count follows it: liking adds 1 and unliking
                // subtracts 1, so 5 becomes 6 and then 5 again.
                note.isLiked = !note.isLiked
                note.likedNumber += if (note.isLiked) 1 else -1
                // The new state is sent with a Caller built from the view's context. The icon is
                // redrawn right after, without waiting for a response.
                LikeActionManager.instance.submit(note.id, note.isLiked, Caller(self.context))
                updateLikeStatus(self, note)
            } else {
                // Logged out, the note is left unchanged and only the login screen opens.
                LoginActivity.start(self.context, "like")
            }
        }
    }

    /**
     * Shows the reply count, then makes the reply bar open the reply dialog addressed to the note
     * itself, with no reply user.
     */
    private fun bindReplyAction(self: ViewGroup, note: Note) {
        updateReplyStatus(self, note)
        self.findViewById<View>(R.id.reply_bar)?.setOnClickListener {
            val tag = loggerTag
            if (Log.isLoggable(tag, Log.INFO)) {
                Log.i(tag, "click on reply bar")
            }
            showReplyDialog(self, note)
        }
    }

    /**
     * 显示添加 Reply 的对话框
     * @param replyUser 要回复的 reply 的楼主
     */
    private fun showReplyDialog(self: ViewGroup, note: Note, replyUser: User? = null) {
        // The login check comes before the attachSingleCard check, so logged-out users reach login
        // even where the web page would open.
        if (!AccountManager.instance.isLogin) {
            with (self.context) {
                LoginActivity.start(this, "reply")
            }
            return
        }
        if (!attachSingleCard) {
            with (self.context) {
                startActivity(DeepLinkRouter.createWebIntent(this, DeepLinkRouter.buildUrl("notes/" + note.id + "/replies?from=native")))
            }
            return
        }
        // A fresh input view is inflated with no parent each time the dialog opens, so earlier
        // typed text never carries over.
        val view = (self.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dialog_add_reply, null) as ViewGroup
        val reply = view.findViewById<TextInputEditText>(R.id.reply)
        if (replyUser != null) {
            // When answering a reply, the hint names its author, for example "回复：name". Otherwise
            // it is just "回复".
            reply.hint = "回复：" + replyUser.name
        } else {
            reply.hint = "回复"
        }
        // The dialog can't be dismissed from outside. Cancel clears the typed text, and the
        // positive button redraws the replies and the count from the note.
        val dialogBuilder = self.context.startDialog()
        dialogBuilder.setView(view)
                .setCancelable(false)
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> reply.text = null })
                .setPositiveButton("回复", DialogInterface.OnClickListener { dialog, which ->
                    bindReplies(self.findViewById(R.id.replies), note)
                    updateReplyStatus(self, note)
                }).create()
        // show() comes before showKeyboard so the input field is on screen when the keyboard is
        // requested.
        dialogBuilder.show()
        reply.showKeyboard()
    }

    /**
     * Builds the inline reply rows from note.replies. It runs on every bind and again after the
     * dialog's positive button.
     */
    private fun bindReplies(replies: ViewGroup, note: Note) {
        // The list is hidden unless inline replies are enabled and there is at least one reply.
        // Old rows are removed first so a rebind doesn't duplicate them.
        if (!attachSingleCard || note.replies.isEmpty()) {
            replies.visibility = View.GONE
            return
        }
        replies.visibility = View.VISIBLE
        replies.removeAllViews()
        note.replies.forEach { reply ->
            val view = replies.inflate(R.layout.card_reply_inline) as TextView
            replies.addView(view)
            val textContent = SpannableStringBuilder()
            // A reply with no author starts its row with the referrer part or with " · ".
            val userName = reply.user?.name ?: ""
            // 要添加的 Spans 必须按照这个方法加才有效
            textContent.appendSpans(userName, TextAppearanceSpan(replies.context, R.style.TextStrongStyle))
            // Example row: "name回复other · content", where only the name is styled.
            if (reply.referrerUser != null) {
                // Only a reply to another reply names the referrer, right after the author name
                // with no space between them.
                textContent.append("回复" + reply.referrerUser?.name)
            }
            textContent.append(" · " + reply.content)
            view.text = textContent
            view.onClick {
                // Tapping a reply opens the dialog addressed to that reply's author.
                showReplyDialog(replies, note, reply.user)
            }
        }
    }

    /**
     * Null-safe lookup, so a layout without a reply count view is skipped.
     */
    private fun updateReplyStatus(self: ViewGroup, note: Note) {
        // Shows adjustReplyCount, not the size of the loaded reply list.
        self.findViewById<TextView>(R.id.reply_count)?.text = note.adjustReplyCount.toString()
    }

    private fun updateLikeStatus(self: ViewGroup, note: Note) {
        // The filled icon is shown when liked and the outline icon otherwise. Both lookups are
        // null-safe, so layouts without the like views are skipped.
        self.findViewById<ImageView>(R.id.like_btn)?.setImageResource(if (note.isLiked) R.drawable.ic_emoji_objects_filled_24px else R.drawable.ic_emoji_objects_24px)
        self.findViewById<TextView>(R.id.like_count)?.text = note.likedNumber.toString()
    }

    /**
     * Unlike the update helpers, these lookups are not null-safe, so the layout must contain all
     * six views.
     */
    private fun applyTheme(mainColor: Int, grayColor: Int) {
        // The date takes the gray color. The text and both counts take the main color, and both
        // icons take it through a color filter.
        containerView.findViewById<TextView>(R.id.annotation_date).setTextColor(grayColor)
        containerView.findViewById<TextView>(R.id.annotation_text).setTextColor(mainColor)

        containerView.findViewById<TextView>(R.id.reply_count).setTextColor(mainColor)
        containerView.findViewById<ImageView>(R.id.reply_btn).setColorFilter(mainColor)
        containerView.findViewById<TextView>(R.id.like_count).setTextColor(mainColor)
        containerView.findViewById<ImageView>(R.id.like_btn).setColorFilter(mainColor)
    }

    /**
     * Shows the note's annotations, one annotation view each, in the note_container of
     * [container] (or in [container] itself), as selected or not.
     */
    fun bindNote(container: ViewGroup, note: Note, selected: Boolean) {
        // Falls back to the container itself when it has no note_container child.
        val notesView = container.findViewById<ViewGroup>(R.id.note_container) ?: container
        // Old annotation views are cleared first, so repeated calls don't stack views.
        notesView.removeAllViews()
        filterAnnotationNotes(note).forEach {
            val view = createAnnotationView(notesView)
            // Each note is wrapped in a new "note" Event that carries the selected flag. The
            // position is the child count before the add, so views are numbered 0, 1, 2 in order.
            bind(view, Event(type = "note", note = it).also { event -> event.isSelected = selected }, notesView.childCount)
            notesView.addView(view)
        }
    }

    /**
     * Subclasses may supply another view, but it must contain every id that bind and applyTheme
     * look up.
     */
    open fun createAnnotationView(container: ViewGroup): View = container.inflate(R.layout.card_annotation_inline)

    /** The notes whose annotations show: the note and its similar notes that have one. */
    open fun filterAnnotationNotes(it: Note): List<Note> = it.toAnnotations()

    companion object {
        /** Shows the avatars of the users who marked the same passage. */
        fun addMarkUsersToView(container: LinearLayout, users: List<User>) {
            container.bindUserAvatars(users)
            // An empty user list hides the row instead of leaving an empty strip.
            container.visibility = if (users.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
