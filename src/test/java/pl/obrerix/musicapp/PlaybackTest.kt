package pl.obrerix.musicapp

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.obrerix.musicapp.profiles.PlaybackSettings
import pl.obrerix.musicapp.profiles.QueueOrder
import pl.obrerix.musicapp.profiles.UserProfile
import pl.obrerix.musicapp.queue.QueueSourceType
import pl.obrerix.musicapp.stubs.StubHost

class PlaybackTest : AppTest() {
    private fun MainActivity.titlesPlayed(): MutableList<String> {
        val played = mutableListOf<String>()
        StubHost.player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                played += mediaItem?.mediaMetadata?.title.toString()
            }
        })
        return played
    }

    @Test
    fun tappedTrackPlaysAndTheFolderFollows() {
        val activity = launchApp()
        click(activity.row("Rock"))
        val played = activity.titlesPlayed()
        click(activity.row("Aleja"))
        waitUntil { played.size == 3 && !activity.controller!!.isPlaying }
        assertEquals(listOf("Aleja", "Grzmot", "Zmierzch"), played)
        assertTrue(activity.requireViewById<android.widget.TextView>(R.id.now_playing).text.endsWith("Zmierzch – Anna"))
    }

    @Test
    fun stopAfterCurrentTrackPausesAtTheNextOne() {
        val activity = launchApp()
        click(activity.profileView)
        chooseItem("S · Skupienie")
        waitUntil { activity.restoredProfileId == "focus" }
        click(activity.row("Rock"))
        val played = activity.titlesPlayed()
        click(activity.row("Aleja"))
        waitUntil { played.isNotEmpty() && !StubHost.player.playWhenReady }
        assertEquals(listOf("Aleja"), played)
        assertFalse(StubHost.player.playWhenReady)
        click(activity.requireViewById(R.id.next))
        click(activity.requireViewById(R.id.play_pause))
        waitUntil { !StubHost.player.playWhenReady }
        assertEquals(listOf("Aleja", "Grzmot"), played)
        assertFalse(StubHost.player.playWhenReady)
    }

    @Test
    fun profileGetsItsFolderTrackAndPositionBack() {
        val activity = launchApp()
        click(activity.row("Rock"))
        click(activity.row("Grzmot"))
        val controller = activity.controller!!
        controller.pause()
        controller.seekTo(1, 1200)
        StubHost.idle()
        click(activity.profileView)
        chooseItem("S · Skupienie")
        waitUntil { activity.restoredProfileId == "focus" }
        click(activity.row("‹ Katalogi"))
        click(activity.profileView)
        chooseItem("D · Domyślny")
        waitUntil { activity.restoredProfileId == "default" && activity.controller!!.currentPosition == 1200L }

        val grzmot = activity.tracks!!.first { it.title == "Grzmot" }
        val saved = runBlocking { activity.profileRepository.currentActiveProfile() }
        assertEquals(grzmot.uri, saved.lastTrackUri)
        assertEquals(grzmot.folderPath, saved.lastFolderUri)
        assertEquals("Rock", activity.openFolder?.name)
        assertEquals(grzmot.uri, controller.currentMediaItem?.mediaId)
        assertEquals(1200L, controller.currentPosition)
        assertFalse(controller.isPlaying)
    }

    @Test
    fun shuffledQueueFollowsTheProfileSeed() {
        val activity = launchApp()
        val rock = activity.catalogs.flatMap { it.folders }.first { it.name == "Rock" }
        fun queue(seed: Long) = activity.buildQueue(
            UserProfile("r", "R", playbackSettings = PlaybackSettings(queueOrder = QueueOrder.Shuffle, shuffleSeed = seed)),
            rock, activity.folderTracks(rock)[1].uri, 500L,
        )
        val first = queue(3)
        assertEquals(first, queue(3))
        assertNotEquals(first.trackUris, queue(4).trackUris)
        assertEquals(activity.folderTracks(rock).map { it.uri }.sorted(), first.trackUris.sorted())
        assertEquals(activity.folderTracks(rock)[1].uri, first.trackUris[first.currentIndex])
        assertEquals(QueueSourceType.Folder, first.sourceType)
        assertEquals(3L, first.shuffleSeed)
    }
}
