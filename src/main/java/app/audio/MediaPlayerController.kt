/*
 * Connects an Activity to AudioService's media session through a MediaBrowserCompat and forwards
 * playback commands to it. When the browser connects, onConnected builds a MediaControllerCompat
 * and stores it in connected, on the decor view's tag and as the activity's platform controller.
 * It then attaches every callback registered so far and feeds each one the current playbackState.
 * The controller property reads that tag first and otherwise wraps the activity's platform
 * controller, so the command methods do nothing until a controller exists. This class never calls
 * connect() on mediaBrowser, so that is left to its user.
 */
package app.audio

import android.app.Activity
import android.content.ComponentName
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.eldabex.audio.AudioService
import com.eldabex.audio.PlaylistItem
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import androidx.media.R.id as v_2

class MediaPlayerController(private val activity: Activity) : AnkoLogger {

    /**
     * Keeps callbacks so that those registered before connection can be attached in onConnected.
     * The list accepts duplicates.
     */
    private val callbacks = ArrayList<MediaControllerCompat.Callback>()

    /** The controller this connection made; the decor view's tag may hold another instance's. */
    private var connected: MediaControllerCompat? = null

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            info { "client was connected" }
            activity.let {
                // The session token is only usable after connection, so the controller is built
                // here rather than at construction.
                val ctr = MediaControllerCompat(it, mediaBrowser.sessionToken)
                connected = ctr
                val decorView = it.window.decorView
                // Storing the controller under this view tag is what lets the controller getter
                // find it.
                decorView.setTag(v_2.media_controller_compat_view_tag, ctr)
                // The cast requires the compat token to wrap a platform MediaSession.Token, and
                // throws ClassCastException otherwise.
                it.mediaController = MediaController(
                    it, ctr.sessionToken.token as MediaSession.Token
                )
                for (item in callbacks) {
                    ctr.registerCallback(item)
                    // playbackState now resolves through the tag set above, so callbacks queued
                    // before connection start with the current state.
                    item.onPlaybackStateChanged(playbackState)
                }
            }
        }

        override fun onConnectionSuspended() {
            info { "client was suspended" }
        }

        override fun onConnectionFailed() {
            info { "client was suspended" }
        }
    }

    /**
     * onConnected reads this property, which is safe because the callback only runs after
     * construction has finished.
     */
    val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(activity, ComponentName(activity, AudioService::class.java), connectionCallback, null)

    val controller: MediaControllerCompat?
        get() {
        // A tag holding a MediaControllerCompat wins over the platform controller.
        val tag = activity.window.decorView.getTag(v_2.media_controller_compat_view_tag)
        return if (tag is MediaControllerCompat) {
            tag
        } else {
            // Returns null when neither the tag nor the activity holds a controller, for example
            // before connection.
            val platformController = activity.mediaController ?: return null
            // This branch builds a new wrapper on every read.
            MediaControllerCompat(activity, MediaSessionCompat.Token.fromToken(platformController.sessionToken))
        }
        }

    fun getTransportControls(): MediaControllerCompat.TransportControls? {
        return controller?.transportControls
    }

    val playbackState: PlaybackStateCompat?
        get() = controller?.playbackState

    /** Callbacks given before the connection are attached once it is made. */
    fun registerCallback(callback: MediaControllerCompat.Callback) {
        callbacks += callback
        // connected is null before connection, so the callback only waits in the list until
        // onConnected.
        connected?.registerCallback(callback)
    }

    fun unregisterCallback(callback: MediaControllerCompat.Callback) {
        // Removing it from the list keeps a later onConnected from attaching it again.
        callbacks -= callback
        connected?.unregisterCallback(callback)
    }

    fun pause() {
        getTransportControls()?.pause()
    }

    fun stop() {
        getTransportControls()?.stop()
    }

    fun resume() {
        (getTransportControls())?.let {
            it.play()
        }
        info { "resume" }
    }

    fun play(item: PlaylistItem) {
        getTransportControls()?.let {
            // Sends the item as a Parcelable under key "item" with the custom action
            // "ACTION_PLAY". Its handling is up to the session.
            it.sendCustomAction("ACTION_PLAY", Bundle().also { bd -> bd.putParcelable("item", item) })
        }
        info { "play" }
    }

    fun seekTo(pos: Long) {
        getTransportControls()?.let {
            it.seekTo(pos)
        }
        // Logged even when there was no controller and nothing was sent.
        info { "seek to $pos" }
    }

}
