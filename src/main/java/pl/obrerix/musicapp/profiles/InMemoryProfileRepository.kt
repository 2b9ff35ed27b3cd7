/*
 * Keeps profiles in process memory as an insertion-ordered map keyed by id inside a
 * MutableStateFlow, with the active id in a second state flow. It starts with three built-in
 * profiles and "default" active. Every change assigns a new LinkedHashMap copy instead of mutating
 * the current one, so collectors of profiles and activeProfile see each update. Nothing survives
 * the process, and names are stored exactly as given.
 */
package pl.obrerix.musicapp.profiles

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Prosta implementacja przechowująca profile w pamięci procesu.
 */
class InMemoryProfileRepository : ProfileRepository {
    private val initialProfiles = linkedMapOf(
        "default" to UserProfile(
            id = "default",
            name = "Domyślny",
            initial = "D"
        ),
        "focus" to UserProfile(
            id = "focus",
            name = "Skupienie",
            initial = "S",
            playbackSettings = PlaybackSettings(
                queueOrder = QueueOrder.InOrder,
                playbackFlow = PlaybackFlow.StopAfterCurrentTrack,
                trackEndAction = TrackEndAction.Stop
            )
        ),
        "random" to UserProfile(
            id = "random",
            name = "Losowo",
            initial = "L",
            playbackSettings = PlaybackSettings(
                queueOrder = QueueOrder.Shuffle,
                playbackFlow = PlaybackFlow.ContinueQueue,
                trackEndAction = TrackEndAction.PlayNext
            )
        )
    )

    /**
     * StateFlow skips values equal to the current one, so a map mutated in place would never be
     * emitted. That is why writers assign copies.
     */
    private val profilesState = MutableStateFlow(initialProfiles)
    private val activeProfileId = MutableStateFlow("default")

    override val profiles: Flow<List<UserProfile>> = profilesState.map { stateMap ->
        stateMap.values.toList()
    }

    /**
     * getValue throws if the active id is missing from the map.
     */
    override val activeProfile: Flow<UserProfile> = combine(
        profilesState,
        activeProfileId
    ) { profilesMap, activeId ->
        profilesMap.getValue(activeId)
    }

    override suspend fun currentProfiles(): List<UserProfile> {
        return profilesState.value.values.toList()
    }

    override suspend fun currentActiveProfile(): UserProfile {
        return profilesState.value.getValue(activeProfileId.value)
    }

    override suspend fun switchProfile(profileId: String): UserProfile? {
        val profiles = profilesState.value
        if (!profiles.containsKey(profileId)) return null

        activeProfileId.value = profileId
        return profiles.getValue(profileId)
    }

    /**
     * An existing id keeps its position in the map, while a new id is appended at the end.
     */
    override suspend fun updateProfile(profile: UserProfile): UserProfile {
        val current = LinkedHashMap(profilesState.value)
        current[profile.id] = profile
        profilesState.value = current
        return profile
    }

    /**
     * Refuses to delete the last profile or an unknown id. If the removed profile was active, the
     * first remaining key in insertion order becomes active. Example: deleting active "default"
     * makes "focus" active.
     */
    override suspend fun deleteProfile(profileId: String): Boolean {
        val current = profilesState.value

        if (current.size <= 1) return false
        if (!current.containsKey(profileId)) return false

        profilesState.value = LinkedHashMap(current).apply {
            remove(profileId)
        }

        if (activeProfileId.value == profileId) {
            activeProfileId.value = profilesState.value.keys.first()
        }

        return true
    }
}
