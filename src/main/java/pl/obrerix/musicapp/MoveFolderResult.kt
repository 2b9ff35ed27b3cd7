/*
 * Moves a music folder and returns the absolute paths of files found under the target afterwards.
 * On Android Q and later it updates each track's MediaStore row to the target's relative path.
 * Earlier versions rename the source directory directly. An unresolvable relative path, a refused
 * rename or any exception becomes a failed Result.
 */
package pl.obrerix.musicapp

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File

import pl.obrerix.musicapp.library.AudioTrack

internal fun MainActivity.moveFolderResult(
    target: File,
    folderTracks: List<AudioTrack>,
    source: File
): Result<List<String>> =
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val relativePath = mediaStoreRelativePathFor(target)
                ?: error("Nie można ustalić ścieżki docelowej dla MediaStore.")

            folderTracks.forEach { track ->
                val values = ContentValues().apply {
                    put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath)
                    put(MediaStore.Audio.Media.DISPLAY_NAME, track.fileName)
                }
                contentResolver.update(Uri.parse(track.uri), values, null, null)
            }
        } else {
            target.parentFile?.mkdirs()
            if (!source.renameTo(target)) {
                error("Android nie pozwolił zmienić tego folderu.")
            }
        }

        // Paths are collected only after the move, so they reflect the target's current contents.
        val currentAbsolutePaths = target.walkTopDown()
            .filter { it.isFile }
            .map { it.absolutePath }
            .toList()
        // Cached artwork is keyed by track URI, so moved tracks' entries are evicted.
        folderTracks.forEach { track -> albumArtCache.remove(track.uri) }
        currentAbsolutePaths
    }
