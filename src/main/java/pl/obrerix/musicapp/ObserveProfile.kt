/*
 * Applies an updated active profile by storing it, refreshing the header and settings, re-theming
 * only when the colour changes, and then attempting playback restoration.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.profiles.UserProfile

internal fun MainActivity.observeProfile(profile: UserProfile) {
    activeProfile = profile
    profileView.text = profileHeaderLabel(profile)
    // The flag forces the first observation to apply the theme even when the stored colour already
    // matches.
    if (
        !hasObservedProfileColor ||
        observedProfileColor != profile.playbackSettings.profileColor
    ) {
        observedProfileColor = profile.playbackSettings.profileColor
        hasObservedProfileColor = true
        applyTheme(observedProfileColor)
    }
    renderProfileSettings()
    // The form is refilled only when no draft or pending creation exists and this profile isn't
    // being edited.
    if (newProfileDraftSettings == null && pendingNewProfileId == null && editedProfile?.id != profile.id) {
        fillProfileForm(profile, false)
    }
    if (pendingNewProfileId == profile.id) {
        pendingNewProfileId = null
    }
    restoreActiveProfilePlaybackIfReady(
        restoredProfileId != profile.id
    )
}
