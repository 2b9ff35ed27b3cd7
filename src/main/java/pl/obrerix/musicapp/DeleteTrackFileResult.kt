/*
 * Deletes the track's content URI through the content resolver and returns either the deleted-row
 * count or the thrown exception as a Result.
 */
package pl.obrerix.musicapp

import android.net.Uri

import pl.obrerix.musicapp.library.AudioTrack

internal fun MainActivity.deleteTrackFileResult(track: AudioTrack): Result<Int> =
    runCatching {
        contentResolver.delete(Uri.parse(track.uri), null, null)
    }
