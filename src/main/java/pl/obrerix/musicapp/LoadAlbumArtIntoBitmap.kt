/*
 * A copy of the same fetchAlbumArtBitmap delegation that can only be called from this file.
 */
package pl.obrerix.musicapp

import android.graphics.Bitmap
import pl.obrerix.musicapp.library.AudioTrack

private fun MainActivity.loadAlbumArtIntoBitmap(track: AudioTrack): Bitmap? = fetchAlbumArtBitmap(track)
