/*
 * Runs the media session for article audio; every command goes through play, stop and publish.
 * play swaps in a new MediaPlayer, sets the metadata and reports connecting. Once the asynchronous
 * prepare has seeked to the item's start, it reports playing. stop, end of playback and errors all
 * release the player and clear the metadata. publish turns a state and a position into the
 * session's PlaybackState. player is null whenever nothing is loaded.
 */
package com.eldabex.audio

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Plays articles' audio with a MediaPlayer behind a media session. "ACTION_PLAY" with a
 * PlaylistItem under "item" starts an item at its position; play, pause, stop and seekTo act on
 * it. The session publishes the state with the position in ms, and the item's docId as the media id.
 */
class AudioService : MediaBrowserServiceCompat(), AnkoLogger {
    /**
     * Set in onCreate before any callback can run, and released in onDestroy.
     */
    private lateinit var session: MediaSessionCompat
    /**
     * null before the first play and after every stop.
     */
    private var player: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "AudioService")
        session.setCallback(object : MediaSessionCompat.Callback() {
            // Starting an item goes through a custom action because it needs a PlaylistItem passed
            // in the extras.
            override fun onCustomAction(action: String?, extras: Bundle?) {
                if (action == "ACTION_PLAY") {
                    // The class loader must be set before getParcelable, or the Bundle cannot
                    // unmarshal PlaylistItem.
                    extras?.classLoader = PlaylistItem::class.java.classLoader
                    // Extras without an item are ignored.
                    extras?.getParcelable<PlaylistItem>("item")?.let { play(it) }
                }
            }

            override fun onPlay() {
                player?.start()
                // With STATE_PLAYING, publish reads the position from the player.
                publish(PlaybackStateCompat.STATE_PLAYING)
            }

            override fun onPause() {
                player?.pause()
                // The paused state carries the player's current position.
                publish(PlaybackStateCompat.STATE_PAUSED)
            }

            // Takes the same path as end of playback and errors.
            override fun onStop() = stop()

            override fun onSeekTo(pos: Long) {
                // The session passes a Long, and MediaPlayer takes Int milliseconds.
                player?.seekTo(pos.toInt())
                // The seek completes later; the state shows where it goes from now.
                publish(session.controller.playbackState?.state ?: PlaybackStateCompat.STATE_NONE, pos)
            }
        })
        // Publishing the token lets media browser clients connect to this session.
        sessionToken = session.sessionToken
        // Controllers get a NONE state at position 0 before anything plays.
        publish(PlaybackStateCompat.STATE_NONE)
    }

    private fun play(item: PlaylistItem) {
        info { "play ${item.docId} from ${item.position}" }
        // The old player is released first, so only one player ever holds audio.
        player?.release()
        // The docId, as a string, becomes the media id, and the Int duration is widened to Long.
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.docId.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.duration.toLong())
                .build()
        )
        // Activating the session makes it visible to controllers.
        session.isActive = true
        // Reports position 0, because publish reads the player only for the playing and paused
        // states.
        publish(PlaybackStateCompat.STATE_CONNECTING)
        // The new player is stored at once, so a stop before preparation finishes releases it.
        player = MediaPlayer().apply {
            setDataSource(item.url)
            setOnPreparedListener {
                // Seeks before starting so playback begins at the saved position; for example,
                // 30000 starts 30 s in.
                it.seekTo(item.position)
                it.start()
                publish(PlaybackStateCompat.STATE_PLAYING)
            }
            // End of playback clears everything, just as an explicit stop does.
            setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            setOnErrorListener { _, _, _ -> stop(); true }
            // Returns at once; the prepared listener does the rest later.
            prepareAsync()
        }
    }

    private fun stop() {
        player?.release()
        player = null
        // null metadata tells controllers that nothing is loaded.
        session.setMetadata(null)
        publish(PlaybackStateCompat.STATE_STOPPED)
    }

    private fun publish(state: Int, at: Long? = null) {
        // Example: publish(STATE_PAUSED) with the player at 12000 ms reports 12000, and
        // publish(STATE_STOPPED) reports 0. An explicit at overrides both.
        val position = at ?: player?.takeIf { state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED }
            ?.currentPosition?.toLong() ?: 0L
        // The same three actions and a speed of 1 are sent with every state.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(state, position, 1F)
                .build()
        )
    }

    /**
     * Any client may connect and gets a root with no children.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("root", null)

    /**
     * The browse tree is always empty; clients control playback through the session.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) =
        result.sendResult(mutableListOf())

    override fun onDestroy() {
        // The player is released before the session, and both before super.onDestroy.
        player?.release()
        session.release()
        super.onDestroy()
    }
}
