/*
 * Immutable profile record holding a user's name, where playback last stopped, and their playback
 * settings.
 */
package pl.obrerix.musicapp.profiles

/**
 * initial defaults to the first character of name in upper case ("anna" gives "A"), or to "P" when
 * name is empty.
 */
data class UserProfile(
    val id: String,
    val name: String,
    val initial: String = name.firstOrNull()?.uppercaseChar()?.toString() ?: "P",
    val lastTrackUri: String? = null,
    val lastTrackPositionMs: Long = 0L,
    val lastFolderUri: String? = null,
    val activeQueueId: String? = null,
    val playbackSettings: PlaybackSettings = PlaybackSettings()
)
