/*
 * Returns a lambda that later refreshes the track's selected icon preview image view.
 */
package pl.obrerix.musicapp

import android.widget.ImageView

import pl.obrerix.musicapp.library.AudioTrack

internal fun refreshSelectedIconPreviewAction(
    activity: MainActivity,
    track: AudioTrack,
    selectedIconPreview: ImageView
) = {
    activity.refreshSelectedIconPreview(track, selectedIconPreview)
}
