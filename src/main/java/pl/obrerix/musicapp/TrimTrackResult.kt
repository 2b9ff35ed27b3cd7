/*
 * Trims a track's audio between two millisecond offsets, using the activity's application context,
 * and turns anything thrown into a failed Result instead of letting it propagate.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.audio.AudioFileTrimmer
import pl.obrerix.musicapp.library.AudioTrack

internal fun trimTrackResult(
    activity: MainActivity,
    track: AudioTrack,
    trimStartMs: Long,
    trimEndMs: Long
): Result<Unit> {
    return try {
        AudioFileTrimmer(activity.applicationContext).trim(track, trimStartMs, trimEndMs)
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
