/*
 * Stores the latest profile list and refreshes the profile action button.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.profiles.UserProfile

internal fun MainActivity.observeProfiles(profileList: List<UserProfile>) {
    profiles = profileList
    updateProfileActionButton()
}
