/*
 * Lets a user write a note of text with at most one photo or one video attached, then submit it.
 * Picker results return through onActivityResult into setImageSelected and setVideoSelected, which
 * show the matching preview and clear the other attachment. The companion functions do the work
 * that toolbar, menu and callback handlers call. saveNote uploads any attachment through a Caller
 * bound to a photo or video callback, or sends text straight to uploadNote. uploadNote builds the
 * Annotation and passes it, with doc and topic ids from the launching intent, to NoteManager;
 * start opens the screen only for a logged-in account.
 */
package com.eldabex.page.note

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.account2.AccountManager
import app.note.NoteManager
import app.note.handlers.NoteMenuClickListener
import app.note.handlers.SaveNoteCallback
import app.note.handlers.UploadPhotoCallback
import app.note.handlers.UploadVideoCallback
import app.net.hideKeyboard
import app.net.showKeyboard
import app.net.startDialog
import app.net.startLoadingDialog
import app.net.Actions.uploadFile
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.model.Annotation
import com.eldabex.model.Image
import com.eldabex.model.Video
import com.eldabex.page.account.LoginActivity
import com.esafirm.imagepicker.features.ImagePicker
import java.io.File
import java.lang.ref.WeakReference
import net.alhazmy13.mediapicker.Video.VideoActivity
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.find
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.toast
import app.videopicker.VideoConfig
import app.videopicker.VideoMode

class NewNoteActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Created on the first saveNote and reused by later saves; stopLoading cancels it but keeps
     * the reference.
     */
    private var loadingDialog: Dialog? = null
    private var imageSelected: Uri? = null
    private var videoSelected: Uri? = null

    /**
     * True when a photo or video is attached or the text field has at least one character; it
     * decides both the back-press prompt and whether the publish button saves.
     */
    private val needSave: Boolean
        get() {
            return imageSelected != null || videoSelected != null ||
                    find<TextInputEditText>(R.id.text_annotation).text.isNullOrEmpty().not()
        }

    /**
     * The video result is matched by its request code. Any other result goes to ImagePicker.shouldHandle, and only the
     * first picked photo is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 53213 is the request code used by the video picker
        if (requestCode == 53213 && resultCode == RESULT_OK) {
            // Only the first returned path is attached, so a result carrying several videos still
            // yields one attachment.
            val paths = data?.getStringArrayListExtra("EXTRA_VIDEO_PATH")
            info { "pick video $paths" }
            if (paths != null && paths.isNotEmpty()) {
                setVideoSelected(Uri.fromFile(File(paths.first())))
            }
        } else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Likewise only the first picked image is used.
            val photos = ImagePicker.getImages(data)
            if (photos.isNotEmpty()) {
                setImageSelected(Uri.fromFile(File(photos.first().path)))
            }
        }
    }

    override fun onBackPressed() {
        // With unsaved content, back opens a prompt whose positive button runs saveNote and whose
        // negative button finishes without saving.
        if (needSave) {
            startDialog()
                .setMessage("是否要发表笔记？").setPositiveButton("发表") { _, _ -> saveNote(this) }
                .setNegativeButton("取消") { _, _ ->
                    finish()
                }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_note)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Toolbar navigation goes through onBackPressed so the same unsaved-content prompt
        // applies.
        find<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        find<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.action_main)
            .onClick {
                // Publishing with nothing entered only shows a toast.
                if (hasPendingNote(this@NewNoteActivity)) {
                    saveNote(this@NewNoteActivity)
                } else {
                    toast("还未发表任何内容")
                }
            }
        // Bottom bar menu items are handled by NoteMenuClickListener, which is given this
        // activity.
        find<BottomAppBar>(R.id.app_bar_bottom)
            .setOnMenuItemClickListener(NoteMenuClickListener(this))
        showKeyboard(find<TextInputEditText>(R.id.text_annotation))
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog = null
    }

    /**
     * A non-null photo clears any video through setVideoSelected(null), which takes its null
     * branch and does not call back here, so the two setters never recurse and at most one
     * attachment is held.
     */
    fun setImageSelected(uri: Uri?) {
        imageSelected = uri
        if (imageSelected != null) {
            find<FrameLayout>(R.id.image_annotation).visibility = View.VISIBLE
            find<ImageView>(R.id.image_annotation_url)
                .setImageURI(imageSelected)
            // The close button's listener is set again on every non-null selection.
            find<FrameLayout>(R.id.image_annotation)
                .findViewById<FloatingActionButton>(R.id.action_close)
                .onClick { removePhotoAnnotation(this@NewNoteActivity, null) }
            setVideoSelected(null)
        } else {
            find<FrameLayout>(R.id.image_annotation).visibility = View.GONE
        }
    }

    fun setVideoSelected(uri: Uri?) {
        videoSelected = uri
        if (videoSelected != null) {
            find<FrameLayout>(R.id.video_annotation).visibility = View.VISIBLE
            find<FrameLayout>(R.id.video_annotation).findViewById<FloatingActionButton>(R.id.action_video_close)
                .onClick { removeVideoAnnotation(this@NewNoteActivity, null) }
            // The chosen video starts playing in the preview at once; clearing it stops playback
            // in the else branch.
            find<VideoView>(R.id.video_player).setVideoURI(videoSelected)
            find<VideoView>(R.id.video_player).start()

            setImageSelected(null)
        } else {
            find<FrameLayout>(R.id.video_annotation).visibility = View.GONE
            find<VideoView>(R.id.video_player).stopPlayback()
        }
    }


    companion object {
        fun hasPendingNote(activity: NewNoteActivity): Boolean {
            return activity.needSave
        }

        fun saveNote(activity: NewNoteActivity) {
            // Created lazily so repeated saves reuse one dialog.
            if (activity.loadingDialog == null) {
                activity.loadingDialog = activity.startLoadingDialog("正在保存...").create()
            }
            activity.loadingDialog?.show()
            hideKeyboard(activity.find<TextInputEditText>(R.id.text_annotation))
            // A photo is checked before a video; each upload passes its own file extension, and
            // its result goes to the callback bound to the Caller.
            if (activity.imageSelected != null) {
                val caller = Caller(activity, UploadPhotoCallback(activity))
                uploadFile(caller, activity.imageSelected!!, "jpg")
            } else if (activity.videoSelected != null) {
                val caller = Caller(activity, UploadVideoCallback(activity))
                uploadFile(caller, activity.videoSelected!!, "mp4")
            } else {
                // Text-only notes skip the upload step and call uploadNote with no media.
                if (activity.find<TextInputEditText>(R.id.text_annotation).text.isNullOrEmpty().not()) {
                    uploadNote(activity)
                }
            }
        }

        fun stopLoading(activity: NewNoteActivity, message: String?) {
            activity.loadingDialog?.cancel()
            // A null or empty message closes the dialog without a toast.
            if (message != null && message.isNotEmpty())
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        fun selectPhoto(activity: NewNoteActivity) {
            val picker: ImagePicker = ImagePicker.create(activity)
            // Single-image mode; the result arrives in onActivityResult through
            // ImagePicker.shouldHandle.
            picker.single()
            picker.start()
        }

        fun selectVideo(activity: NewNoteActivity) {
            val ref = WeakReference(activity)
            val config = VideoConfig().apply {
                mode = VideoMode.GALLERY
                debug = true
            }
            VideoActivity.getCallingIntent(ref.get(), config)
                .also {
                    // Request code 53213 matches the check in onActivityResult.
                    ref.get()!!.startActivityForResult(it, 53213)
                }
        }

        fun uploadNote(activity: NewNoteActivity, image: Image? = null, video: Video? = null) {
            activity.info { "upload note for $image and text ${activity.find<TextInputEditText>(R.id.text_annotation).text}" }

            // Checking hasExtra first makes docId null when the extra is absent, rather than
            // getLongExtra's fallback of 0; topicId below follows the same rule.
            val docId = activity.intent?.let {
                if (it.hasExtra("doc_id")) {
                    return@let it.getLongExtra("doc_id", 0)
                }
                return@let null
            }
            val topicId = activity.intent?.let {
                if (it.hasExtra("topic_id")) {
                    return@let it.getLongExtra("topic_id", 0)
                }
                return@let null
            }
            val text = activity.find<TextInputEditText>(R.id.text_annotation)
                .text?.toString()
            // An image takes precedence over a video, which takes precedence over plain text; for
            // example no media and empty text gives a null annotation, which is still passed to
            // createNote.
            val annotation = when {
                image != null -> Annotation(text, images = listOf(image))
                video != null -> Annotation(text, videos = listOf(video))
                text != null && text.isNotEmpty() -> Annotation(text)
                else -> null
            }
            // The outcome of createNote is handled by SaveNoteCallback.
            val caller = Caller(activity, SaveNoteCallback(activity))
            NoteManager.instance.createNote(
                docId = docId, topicId = topicId, annotation = annotation,
                caller = caller
            )
        }

        /**
         * topicId defaults to 0, not null, so topic_id is put into the intent unless the caller
         * passes null; docId is put only when given. Without a login the user is sent to
         * LoginActivity instead.
         */
        fun start(
            context: Context,
            docId: Long? = null,
            topicId: Long? = 0
        ) {
            val accountInfo = AccountManager.instance
            if (accountInfo.isLogin) {
                context.intentFor<NewNoteActivity>().also {
                    if (docId != null) {
                        it.putExtra("doc_id", docId)
                    }
                    if (topicId != null) {
                        it.putExtra("topic_id", topicId)
                    }
                }.also {
                    context.startActivity(it)
                }
            } else {
                LoginActivity.start(context, from = "reply")
            }
        }

        /**
         * Hides the photo preview through setImageSelected(null).
         */
        fun removePhotoAnnotation(activity: NewNoteActivity, uri: Uri?) {
            activity.setImageSelected(null)
        }

        /**
         * Hides the video preview and stops playback through setVideoSelected(null).
         */
        fun removeVideoAnnotation(activity: NewNoteActivity, uri: Uri?) {
            activity.setVideoSelected(null)
        }
    }
}
