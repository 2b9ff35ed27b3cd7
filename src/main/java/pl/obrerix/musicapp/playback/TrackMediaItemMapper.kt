/*
 * Turns an AudioTrack into a Media3 MediaItem, using its uri string as both the playback URI and
 * the media id, copying title, artist and album, and giving every track the launcher icon as
 * artwork.
 */
package pl.obrerix.musicapp.playback

import android.net.Uri
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import pl.obrerix.musicapp.R
import pl.obrerix.musicapp.library.AudioTrack

/**
 * Built from the drawable's resource id, so every item points at the same artwork.
 */
private val APP_ICON_ARTWORK_URI: Uri =
    "android.resource://pl.obrerix.musicapp/${R.drawable.ic_launcher_am}".toUri()

fun AudioTrack.toMediaItem(): MediaItem {
    return MediaItem.Builder()
        .setUri(uri.toUri())
        .setMediaId(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(APP_ICON_ARTWORK_URI)
                .build()
        )
        .build()
}
