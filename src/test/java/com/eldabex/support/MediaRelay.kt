/*
 * Robolectric shadows that connect the app's MediaController to its MediaSession within one
 * process. Each session records itself when built, and its metadata goes into a map keyed by
 * session token. The controller shadow answers getMetadata from that map. The transport-controls
 * shadow finds the newest session with the controller's token and calls its dispatch method for
 * the command. bindAudioService must run before the app binds, so that the bind reaches
 * AudioService's browser binder. The companion list and map are shared by every session the
 * process makes.
 */
package com.eldabex.support

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import com.eldabex.audio.AudioService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The host's part of binding to the player service: a bind from the app reaches AudioService, under the app's own uid. */
fun bindAudioService() {
    val app = RuntimeEnvironment.getApplication()
    // Ties this process's uid to the app's package, so a lookup of the caller's package by uid
    // finds the app.
    shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    val service = Robolectric.setupService(AudioService::class.java)
    // Later binds to AudioService's component get the binder that onBind returned for the media
    // browser action.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
}

/**
 * The host's part that Robolectric lacks: the system media service, which hands a controller's
 * transport commands to the session whose token it holds, and the session's metadata back to the
 * controller, as the session's own binder would.
 */
@Implements(MediaSession::class)
class RelayedMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession

    @Implementation
    fun __constructor__(context: Context, tag: String, info: Bundle?) {
        // Runs MediaSession's own constructor on the real object before recording it.
        Shadow.invokeConstructor(MediaSession::class.java, session, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(String::class.java, tag), ClassParameter.from(Bundle::class.java, info))
        sessions += session
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        // Kept by token rather than handed to the real setMetadata. A null is stored too, so the
        // controller then reads null.
        metadataOf[session.sessionToken] = metadata
    }

    companion object {
        val sessions = mutableListOf<MediaSession>()
        val metadataOf = mutableMapOf<MediaSession.Token, MediaMetadata?>()
    }
}

@Implements(MediaController::class)
class RelayedMediaController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController

    @Implementation
    public override fun getMetadata(): MediaMetadata? = RelayedMediaSession.metadataOf[controller.sessionToken]
}

@Implements(MediaController.TransportControls::class)
class RelayedTransportControls {
    @RealObject private lateinit var controls: MediaController.TransportControls

    private fun dispatch(name: String, vararg args: ClassParameter<*>) {
        // TransportControls is an inner class of MediaController, and its this$0 field holds the
        // owning controller.
        val controller = ReflectionHelpers.getField<MediaController>(controls, "this$0")
        // Picks the newest session with that token. If none matches, last throws
        // NoSuchElementException.
        val session = RelayedMediaSession.sessions.last { it.sessionToken == controller.sessionToken }
        val caller = ClassParameter.from(RemoteUserInfo::class.java, RemoteUserInfo(controller.packageName, Process.myPid(), Process.myUid()))
        // Calls the session's dispatch method by name with the caller first. For example,
        // seekTo(5000) becomes dispatchSeekTo(caller, 5000L).
        ReflectionHelpers.callInstanceMethod<Any>(MediaSession::class.java, session, name, caller, *args)
    }

    @Implementation fun play() = dispatch("dispatchPlay")
    @Implementation fun pause() = dispatch("dispatchPause")
    @Implementation fun stop() = dispatch("dispatchStop")
    /**
     * Uses Long's primitive class, so the lookup matches a long parameter, not java.lang.Long.
     */
    @Implementation fun seekTo(pos: Long) = dispatch("dispatchSeekTo", ClassParameter.from(Long::class.javaPrimitiveType, pos))
    @Implementation fun sendCustomAction(action: String, args: Bundle?) =
        dispatch("dispatchCustomAction", ClassParameter.from(String::class.java, action), ClassParameter.from(Bundle::class.java, args))
}
