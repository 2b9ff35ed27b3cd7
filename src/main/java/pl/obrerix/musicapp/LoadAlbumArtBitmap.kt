/*
 * Loads album art for a track by delegating directly to fetchAlbumArtBitmap.
 */
package pl.obrerix.musicapp

import android.graphics.Bitmap
import pl.obrerix.musicapp.library.AudioTrack

internal fun MainActivity.loadAlbumArtBitmap(track: AudioTrack): Bitmap? = fetchAlbumArtBitmap(track)
