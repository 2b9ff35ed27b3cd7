/*
 * Writes a form-saved profile to the repository.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.profiles.UserProfile

internal suspend fun saveProfileFromForm(
    activity: MainActivity,
    baseProfile: UserProfile?,
    savedProfile: UserProfile
) {
    val repository = activity.profileRepository
    // With no base profile, all fields are stored and then made active; otherwise only the name is
    // updated.
    if (baseProfile == null) {
        repository.updateProfile(savedProfile)
        repository.switchProfile(savedProfile.id)
    } else {
        repository.updateProfileName(savedProfile.id, savedProfile.name)
    }
}
