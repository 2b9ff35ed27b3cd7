/*
 * Saves current playback state, then switches the repository to the selected profile's id.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.profiles.UserProfile

internal suspend fun switchToProfile(activity: MainActivity, selectedProfile: UserProfile) {
    activity.saveCurrentPlaybackStateNow()
    activity.profileRepository.switchProfile(selectedProfile.id)
}
