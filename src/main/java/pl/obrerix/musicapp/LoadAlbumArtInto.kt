/*
 * Loads a track's album art on the IO dispatcher, then binds it only if the image view still
 * belongs to the expected track, caching successful bitmaps and falling back otherwise.
 */
package pl.obrerix.musicapp

import android.graphics.Bitmap
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.obrerix.musicapp.library.AudioTrack

internal suspend fun MainActivity.loadAlbumArtInto(
    imageView: ImageView,
    expectedTrackUri: String,
    track: AudioTrack
) {
    val bitmap: Bitmap? = withContext(Dispatchers.IO) {
        loadAlbumArtBitmap(track)
    }
    // The tag can change while loading, for example when a recycled view is rebound to another
    // track, so a stale result is dropped.
    if (imageView.tag != expectedTrackUri) {
        return
    }

    if (bitmap != null) {
        albumArtCache.put(track.uri, bitmap)
        imageView.setImageBitmap(bitmap)
    } else {
        setTrackArtworkFallback(track, imageView)
    }
}
