/*
 * Copies the image behind a picked URI into app-private storage and records it as the track's
 * custom cover. Any exception, including an unreadable URI, ends up in the returned Result instead
 * of being thrown.
 */
package pl.obrerix.musicapp

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import pl.obrerix.musicapp.library.AudioTrack

internal fun MainActivity.assignCustomCoverResult(track: AudioTrack, uri: Uri): Result<Unit> = runCatching {
        val directory = File(filesDir, "okladki-utworow").apply { mkdirs() }
        // The timestamp in the name lets repeat assignments for the same track id write to
        // separate files.
        val target = File(directory, "okladka-${track.id}-${System.currentTimeMillis()}.img")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: error("Nie można odczytać wybranego zdjęcia.")

        // The previous custom cover file is deleted on a best-effort basis.
        customCoverPaths.remove(track.uri)?.let { oldPath ->
            runCatching { File(oldPath).delete() }
        }
        customCoverPaths[track.uri] = target.absolutePath
        // Dropping the cached bitmap keeps a stale cover for this URI from being served.
        albumArtCache.remove(track.uri)
        saveCustomCoverPaths()
    }
