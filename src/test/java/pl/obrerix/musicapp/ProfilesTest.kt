package pl.obrerix.musicapp

import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.SeekBar
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.obrerix.musicapp.profiles.DataStoreProfileRepository
import pl.obrerix.musicapp.profiles.InMemoryProfileRepository
import pl.obrerix.musicapp.profiles.PlaybackSettings
import pl.obrerix.musicapp.profiles.QueueOrder
import pl.obrerix.musicapp.profiles.UserProfile
import pl.obrerix.musicapp.profiles.profileDataStore
import pl.obrerix.musicapp.stubs.StubHost

class ProfilesTest : AppTest() {
    @Test
    fun switchingProfileChangesHeaderAndColours() {
        val activity = launchApp()
        runBlocking { activity.profileRepository.updatePlaybackSettings("focus", PlaybackSettings(profileColor = "#00FF00")) }
        click(activity.profileView)
        chooseItem("S · Skupienie")
        waitUntil { activity.activeProfile?.id == "focus" }
        assertEquals("S · Skupienie", activity.profileView.text)
        assertEquals(0xFF00FF00.toInt(), (activity.profileView.background as ColorDrawable).color)
    }

    @Test
    fun newProfileWithPickedColourIsActiveAndRenameSticks() {
        val activity = launchApp()
        val name = activity.requireViewById<EditText>(R.id.profile_name)
        click(activity.requireViewById(R.id.profile_new))
        name.setText("wieczór")
        listOf(R.id.hue to 240, R.id.saturation to 100, R.id.value to 100).forEach { (id, value) ->
            activity.requireViewById<SeekBar>(id).progress = value
        }
        assertEquals("#0000FF", activity.requireViewById<android.widget.TextView>(R.id.profile_preview).text)
        click(activity.requireViewById(R.id.profile_action))
        waitUntil { activity.activeProfile?.name == "Wieczór" }
        val created = runBlocking { activity.profileRepository.currentActiveProfile() }
        assertEquals("Wieczór", created.name)
        assertEquals("#0000FF", created.playbackSettings.profileColor)
        assertEquals("W · Wieczór", activity.profileView.text)

        click(activity.requireViewById(R.id.profile_edit))
        name.setText("Noc")
        click(activity.requireViewById(R.id.profile_action))
        waitUntil { activity.activeProfile?.name == "Noc" && activity.activeProfile?.playbackSettings?.profileColor != null }
        val renamed = runBlocking { activity.profileRepository.currentActiveProfile() }
        assertEquals(created.id to "Noc", renamed.id to renamed.name)
        assertEquals("#0000FF", renamed.playbackSettings.profileColor)
    }

    @Test
    fun changedPlaybackSettingIsStored() {
        val activity = launchApp()
        click(activity.row("Rock"))
        val settingsView = activity.requireViewById<android.widget.LinearLayout>(R.id.profile_settings)
        click(settingsView.getChildAt(0))
        waitUntil { activity.activeProfile?.playbackSettings?.queueOrder == QueueOrder.Shuffle }
        assertEquals(QueueOrder.Shuffle, runBlocking { activity.profileRepository.currentActiveProfile() }.playbackSettings.queueOrder)
        assertEquals("Kolejność: losowo", (settingsView.getChildAt(0) as android.widget.Button).text)
    }

    @Test
    fun dataStoreNormalisesNamesAndFallsBackOnBadData() = runBlocking {
        launchApp()
        val repository = DataStoreProfileRepository(StubHost.app)
        val stored = repository.updateProfile(UserProfile("x", "  rOCK ", playbackSettings = PlaybackSettings(profileColor = "#abcdef")))
        assertEquals("Rock" to "R", stored.name to stored.initial)
        repository.updateProfileName("x", "Domyslny")
        assertEquals("Domyślny", repository.currentProfiles().first { it.id == "x" }.name)
        assertEquals("#ABCDEF", repository.currentProfiles().first { it.id == "x" }.playbackSettings.profileColor)

        val json = stringPreferencesKey("profiles_json")
        StubHost.app.profileDataStore.edit { it[json] = """[{"id":"a","name":"a","profileColor":"zielony"}]""" }
        assertNull(repository.currentActiveProfile().playbackSettings.profileColor)
        StubHost.app.profileDataStore.edit { it[json] = "nie json" }
        assertEquals(listOf("default", "focus", "random"), repository.currentProfiles().map { it.id })
    }

    @Test
    fun dataStoreDeletesButKeepsTheLastProfile() = runBlocking {
        launchApp()
        val repository = DataStoreProfileRepository(StubHost.app)
        // Stored sorted by name: Domyślny, Losowo, Skupienie.
        repository.updateProfile(UserProfile("default", "Domyślny"))
        assertFalse(repository.deleteProfile("brak"))
        assertTrue(repository.deleteProfile("default"))
        assertEquals("random", repository.currentActiveProfile().id)
        assertTrue(repository.deleteProfile("focus"))
        assertFalse(repository.deleteProfile("random"))
        assertEquals(listOf("random"), repository.currentProfiles().map { it.id })
    }

    @Test
    fun inMemoryDeleteMovesTheActiveProfileOn() = runBlocking {
        val repository = InMemoryProfileRepository()
        assertTrue(repository.deleteProfile("default"))
        assertEquals("focus", repository.currentActiveProfile().id)
        assertNull(repository.switchProfile("default"))
    }
}
