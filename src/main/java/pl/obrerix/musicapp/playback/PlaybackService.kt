/*
 * Runs the app's media session service, which owns one ExoPlayer set up for music and exposes it
 * to controllers through a single MediaSession. onCreate builds the player first, then wraps it in
 * a session that reopens MainActivity when tapped and whose callback adds one custom command.
 * onGetSession hands that same session to every controller. onDestroy releases the player, then
 * the session, and clears the field. Controllers send PAUSE_AT_END with a boolean under
 * KEY_PAUSE_AT_END to switch pausing at the end of each item on or off.
 */
package pl.obrerix.musicapp.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import pl.obrerix.musicapp.MainActivity

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        // Passing true makes the player request and react to audio focus itself. The noisy flag
        // pauses playback when output turns noisy, for example when headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        mediaSession = MediaSession.Builder(this, player)
            .setId("mira_music_session")
            .setSessionActivity(openAppPendingIntent())
            .setCallback(PauseAtEndCallback(player))
            .build()
    }

    /**
     * Null before onCreate has run and after onDestroy has cleared the field.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // MediaSession.release does not release its player, so the player is released explicitly
        // through the session that holds it.
        mediaSession?.let { session ->
            session.player.release()
            session.release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private fun openAppPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Lets a controller ask the player to pause when each item ends, for a profile that stops after
     * the current track.
     */
    private class PauseAtEndCallback(private val player: ExoPlayer) : MediaSession.Callback {
        /**
         * Every controller is accepted. PAUSE_AT_END is added to the default commands because
         * custom commands outside the available set are rejected before onCustomCommand runs.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().add(PAUSE_AT_END).build()
                )
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // The flag is set from args whichever custom command arrives. A missing key reads as
            // false, which turns pausing at item ends off.
            player.pauseAtEndOfMediaItems = args.getBoolean(KEY_PAUSE_AT_END)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        val PAUSE_AT_END = SessionCommand("pl.obrerix.musicapp.PAUSE_AT_END", Bundle.EMPTY)
        const val KEY_PAUSE_AT_END = "pause"
    }
}
