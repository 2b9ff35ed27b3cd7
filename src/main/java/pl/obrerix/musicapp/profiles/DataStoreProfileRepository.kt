/*
 * Persists user profiles in a Preferences DataStore as one JSON string, plus the id of the active
 * profile, and exposes both as flows. Every read goes through readProfiles, which falls back to
 * three built-in profiles when nothing usable is stored, so the list it returns is never empty.
 * Each write runs inside dataStore.edit on the latest stored preferences. Names are normalized
 * both when decoded and when saved. updateProfile inserts or replaces a profile and re-sorts the
 * list, while updateExistingProfile only rewrites a profile that is already present.
 */
package pl.obrerix.musicapp.profiles

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Declared once at top level so every repository shares one DataStore for the "profiles" file,
 * since DataStore does not allow two active instances on the same file.
 */
internal val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profiles")

class DataStoreProfileRepository(
    context: Context,
) : ProfileRepository {
    // The application context is used so the store never holds on to an activity.
    private val dataStore: DataStore<Preferences> = context.applicationContext.profileDataStore

    override val profiles: Flow<List<UserProfile>> = dataStore.data.map { preferences ->
        readProfiles(preferences)
    }

    override val activeProfile: Flow<UserProfile> = dataStore.data.map { preferences ->
        val profiles = readProfiles(preferences)
        val activeProfileId = preferences[Keys.activeProfileId] ?: DEFAULT_PROFILE_ID
        // If the stored id no longer matches any profile, the first profile is used. readProfiles
        // guarantees that a first profile exists.
        profiles.firstOrNull { it.id == activeProfileId } ?: profiles.first()
    }

    override suspend fun currentProfiles(): List<UserProfile> = profiles.first()

    override suspend fun currentActiveProfile(): UserProfile = activeProfile.first()

    // Returns null and writes nothing for an unknown id. The lookup reads a snapshot taken before
    // the edit, not inside it.
    override suspend fun switchProfile(profileId: String): UserProfile? {
        val profile = currentProfiles().firstOrNull { it.id == profileId } ?: return null
        dataStore.edit { preferences ->
            preferences[Keys.activeProfileId] = profile.id
        }
        return profile
    }

    // Upsert: any profile with the same id is removed, the normalized copy is added, and the list
    // is sorted by lowercased name. Example: on the default list, saving id "focus" named "  zen "
    // stores "Zen" with initial "Z", and the order becomes Domyślny, Losowo, Zen.
    override suspend fun updateProfile(profile: UserProfile): UserProfile {
        val storedProfile = profile.normalizedForStorage()
        dataStore.edit { preferences ->
            val profiles = readProfiles(preferences)
                .filterNot { it.id == storedProfile.id }
                .plus(storedProfile)
                .sortedBy { it.name.lowercase(Locale.ROOT) }

            preferences[Keys.profilesJson] = profiles.encode()
            // Writes the default id only when no active id is stored yet; an existing choice is
            // kept.
            preferences[Keys.activeProfileId] = preferences[Keys.activeProfileId] ?: DEFAULT_PROFILE_ID
        }
        return storedProfile
    }

    // Like the two helpers below, this does nothing when the id is unknown.
    suspend fun updatePlaybackSettings(profileId: String, settings: PlaybackSettings) {
        updateExistingProfile(profileId) { profile ->
            profile.copy(playbackSettings = settings)
        }
    }

    suspend fun updateProfileName(profileId: String, name: String) {
        updateExistingProfile(profileId) { profile ->
            profile.copy(
                name = name.normalizedProfileName(),
                initial = name.profileInitial(),
            )
        }
    }

    suspend fun updatePlaybackPosition(
        profileId: String,
        trackUri: String?,
        positionMs: Long,
        folderUri: String?,
    ) {
        updateExistingProfile(profileId) { profile ->
            profile.copy(
                lastTrackUri = trackUri,
                lastTrackPositionMs = positionMs,
                lastFolderUri = folderUri,
            )
        }
    }

    // Returning from the edit lambda leaves the preferences untouched, so nothing is written.
    // Unlike updateProfile, the list keeps its order. When nothing was stored yet, the first
    // update saves all three default profiles with the change applied.
    private suspend fun updateExistingProfile(
        profileId: String,
        transform: (UserProfile) -> UserProfile,
    ) {
        dataStore.edit { preferences ->
            val profiles = readProfiles(preferences)
            if (profiles.none { it.id == profileId }) return@edit

            val updatedProfiles = profiles.map { profile ->
                if (profile.id == profileId) transform(profile) else profile
            }
            preferences[Keys.profilesJson] = updatedProfiles.encode()
        }
    }

    // Refuses to delete the last remaining profile and does nothing for an unknown id. If the
    // deleted profile was active, the first remaining one becomes active. Example: deleting active
    // "default" from the default list makes "focus" active.
    override suspend fun deleteProfile(profileId: String): Boolean {
        var deleted = false
        dataStore.edit { preferences ->
            val currentProfiles = readProfiles(preferences)
            if (currentProfiles.size <= 1) return@edit

            val updatedProfiles = currentProfiles.filterNot { it.id == profileId }
            if (updatedProfiles.size == currentProfiles.size) return@edit

            // Set inside the edit so the result reflects the preferences that were actually
            // written.
            deleted = true
            val activeProfileId = preferences[Keys.activeProfileId] ?: DEFAULT_PROFILE_ID
            preferences[Keys.profilesJson] = updatedProfiles.encode()
            preferences[Keys.activeProfileId] = if (activeProfileId == profileId) {
                updatedProfiles.first().id
            } else {
                activeProfileId
            }
        }
        return deleted
    }

    private fun readProfiles(preferences: Preferences): List<UserProfile> {
        val storedProfiles = preferences[Keys.profilesJson]
        return if (storedProfiles.isNullOrBlank()) {
            defaultProfiles()
        } else {
            // Malformed JSON, or any entry missing "id" or "name", makes getString throw. One bad
            // entry therefore replaces the whole list with the defaults.
            runCatching { storedProfiles.decodeProfiles() }
                .getOrDefault(emptyList())
                .ifEmpty { defaultProfiles() }
        }
    }

    // org.json drops a key whose value is null, so absent optional fields are simply omitted.
    // Enums are stored by their constant name.
    private fun List<UserProfile>.encode(): String = JSONArray().apply {
        this@encode.forEach { profile ->
            put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("initial", profile.initial)
                    .put("lastTrackUri", profile.lastTrackUri)
                    .put("lastTrackPositionMs", profile.lastTrackPositionMs)
                    .put("lastFolderUri", profile.lastFolderUri)
                    .put("activeQueueId", profile.activeQueueId)
                    .put("queueOrder", profile.playbackSettings.queueOrder.name)
                    .put("playbackFlow", profile.playbackSettings.playbackFlow.name)
                    .put("trackEndAction", profile.playbackSettings.trackEndAction.name)
                    .put("repeatMode", profile.playbackSettings.repeatMode.name)
                    .put("profileColor", profile.playbackSettings.profileColor)
                    .put("shuffleSeed", profile.playbackSettings.shuffleSeed),
            )
        }
    }.toString()

    private fun String.decodeProfiles(): List<UserProfile> {
        val array = JSONArray(this)
        return List(array.length()) { index ->
            val json = array.getJSONObject(index)
            val name = json.getString("name").normalizedProfileName()
            UserProfile(
                id = json.getString("id"),
                name = name,
                initial = json.optString("initial").ifBlank { name.profileInitial() },
                lastTrackUri = json.nullableString("lastTrackUri"),
                lastTrackPositionMs = json.optLong("lastTrackPositionMs", 0L),
                lastFolderUri = json.nullableString("lastFolderUri"),
                activeQueueId = json.nullableString("activeQueueId"),
                playbackSettings = PlaybackSettings(
                    queueOrder = json.optEnum(
                        name = "queueOrder",
                        fallback = QueueOrder.InOrder,
                    ),
                    playbackFlow = json.optEnum(
                        name = "playbackFlow",
                        fallback = PlaybackFlow.ContinueQueue,
                    ),
                    trackEndAction = json.optEnum(
                        name = "trackEndAction",
                        fallback = TrackEndAction.PlayNext,
                    ),
                    repeatMode = json.optEnum(
                        name = "repeatMode",
                        fallback = RepeatMode.Off,
                    ),
                    profileColor = json.nullableString("profileColor")
                        ?.takeIf { it.matches(PROFILE_COLOR_REGEX) }
                        ?.uppercase(Locale.ROOT),
                    shuffleSeed = json.optLong("shuffleSeed", 0L),
                ),
            )
        }
    }

    // isNull is true for both a missing key and a JSON null. Blank strings are also treated as
    // absent.
    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    // enumValueOf throws for an empty or unrecognized name, which yields the fallback. Example:
    // "Random" for queueOrder decodes as InOrder.
    private inline fun <reified T : Enum<T>> JSONObject.optEnum(
        name: String,
        fallback: T,
    ): T = runCatching {
        enumValueOf<T>(optString(name))
    }.getOrDefault(fallback)

    // Lowercases everything, then capitalizes the first character. Examples: "  rOCK music "
    // becomes "Rock music", "DJ Mix" becomes "Dj mix", and a blank name becomes "Profil". The
    // exact trimmed text "Domyslny" becomes "Domyślny".
    private fun String.normalizedProfileName(): String = when (trim()) {
        "Domyslny" -> "Domyślny"
        else -> trim().ifBlank { "Profil" }.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() }
    }

    private fun String.profileInitial(): String =
        trim().firstOrNull()?.uppercaseChar()?.toString() ?: "P"

    // The initial is always recomputed from the normalized name, so any initial the caller
    // supplied is replaced.
    private fun UserProfile.normalizedForStorage(): UserProfile {
        val normalizedName = name.normalizedProfileName()
        return copy(
            name = normalizedName,
            initial = normalizedName.profileInitial(),
        )
    }

    private companion object {
        const val DEFAULT_PROFILE_ID = "default"
        /**
         * Example: "#1a2b3c" passes and is stored as "#1A2B3C", while "#abc" is discarded and
         * becomes null.
         */
        val PROFILE_COLOR_REGEX = Regex("^#[0-9A-Fa-f]{6}$")

        /**
         * Builds a new list on every call. The default profile comes first, so it is the fallback
         * for an unmatched active id.
         */
        fun defaultProfiles(): List<UserProfile> = listOf(
            UserProfile(
                id = DEFAULT_PROFILE_ID,
                name = "Domyślny",
                initial = "D",
            ),
            UserProfile(
                id = "focus",
                name = "Skupienie",
                initial = "S",
                playbackSettings = PlaybackSettings(
                    queueOrder = QueueOrder.InOrder,
                    playbackFlow = PlaybackFlow.StopAfterCurrentTrack,
                    trackEndAction = TrackEndAction.Stop,
                    repeatMode = RepeatMode.Off,
                ),
            ),
            UserProfile(
                id = "random",
                name = "Losowo",
                initial = "L",
                playbackSettings = PlaybackSettings(
                    queueOrder = QueueOrder.Shuffle,
                    playbackFlow = PlaybackFlow.ContinueQueue,
                    trackEndAction = TrackEndAction.PlayNext,
                    repeatMode = RepeatMode.All,
                ),
            ),
        )
    }

    private object Keys {
        val activeProfileId = stringPreferencesKey("active_profile_id")
        val profilesJson = stringPreferencesKey("profiles_json")
    }
}
