package pl.obrerix.musicapp

import pl.obrerix.musicapp.profiles.UserProfile

/**
 * Stores the list before refreshing the action button.
 */
private fun MainActivity.observeProfiles(profileList: List<UserProfile>) {
    profiles = profileList
    updateProfileActionButton()
}
