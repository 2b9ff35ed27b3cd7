/*
 * Contract shared by the DataStore and in-memory repositories: live flows of all profiles and of
 * the active one, one-shot snapshots, and operations to switch, upsert and delete profiles.
 */
package pl.obrerix.musicapp.profiles

import kotlinx.coroutines.flow.Flow

/**
 * Kontrakt do zarządzania profilami.
 */
interface ProfileRepository {
    val profiles: Flow<List<UserProfile>>
    val activeProfile: Flow<UserProfile>

    suspend fun currentProfiles(): List<UserProfile>
    suspend fun currentActiveProfile(): UserProfile?

    suspend fun switchProfile(profileId: String): UserProfile?
    suspend fun updateProfile(profile: UserProfile): UserProfile
    suspend fun deleteProfile(profileId: String): Boolean
}
