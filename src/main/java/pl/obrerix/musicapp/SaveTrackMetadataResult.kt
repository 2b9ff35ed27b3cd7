/*
 * Writes the edited title, file name, artist, album and track number to the track's MediaStore row
 * and returns the updated-row count or the exception as a Result.
 */
package pl.obrerix.musicapp

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

import pl.obrerix.musicapp.library.AudioTrack

internal fun MainActivity.saveTrackMetadataResult(
    track: AudioTrack,
    title: String,
    fileName: String,
    artist: String,
    album: String,
    trackNumber: Int?
): Result<Int> =
    runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
            // Blank text clears the column with null instead of storing whitespace; for example,
            // an artist of "  " writes a null ARTIST.
            if (artist.isBlank()) {
                putNull(MediaStore.Audio.Media.ARTIST)
            } else {
                put(MediaStore.Audio.Media.ARTIST, artist)
            }
            if (album.isBlank()) {
                putNull(MediaStore.Audio.Media.ALBUM)
            } else {
                put(MediaStore.Audio.Media.ALBUM, album)
            }
            // A null track number likewise clears TRACK rather than writing a number.
            if (trackNumber == null) {
                putNull(MediaStore.Audio.Media.TRACK)
            } else {
                put(MediaStore.Audio.Media.TRACK, trackNumber)
            }
        }
        contentResolver.update(Uri.parse(track.uri), values, null, null)
    }
