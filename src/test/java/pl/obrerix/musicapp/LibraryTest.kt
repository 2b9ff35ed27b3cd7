package pl.obrerix.musicapp

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.obrerix.musicapp.library.MediaStoreAudioScanner
import pl.obrerix.musicapp.stubs.StubHost

class LibraryTest : AppTest() {
    @Test
    fun catalogsListFoldersThatOpenToTheirTracks() {
        val activity = launchApp()
        assertEquals(
            listOf("Katalog: Archiwum", "    Stare (1)", "Katalog: Music", "    Jazz (1)", "    Rock (3)"),
            activity.rowTexts(),
        )
        click(activity.row("Rock"))
        assertEquals(listOf("Aleja", "Grzmot", "Zmierzch"), activity.trackTitles())
    }

    @Test
    fun eachSortChoiceReordersTheFolder() {
        val activity = launchApp()
        click(activity.row("Rock"))
        mapOf(
            "wykonawca" to listOf("Zmierzch", "Grzmot", "Aleja"),
            "czas" to listOf("Aleja", "Zmierzch", "Grzmot"),
            "numer utworu" to listOf("Zmierzch", "Aleja", "Grzmot"),
            "nazwa pliku" to listOf("Grzmot", "Zmierzch", "Aleja"),
            "tytuł" to listOf("Aleja", "Grzmot", "Zmierzch"),
        ).forEach { (choice, titles) ->
            click(activity.requireViewById(R.id.sort))
            chooseItem(choice)
            assertEquals(choice, titles, activity.trackTitles())
        }
    }

    @Test
    fun scannerKeepsMusicOnlyOffsetsVideoIdsAndNamesFolders() {
        val storage = Environment.getExternalStorageDirectory()
        File("stubs/music/Jazz/noc.wav").copyTo(File(storage, "Ringtones/dzwonek.wav"))
        File(storage, "Movies/film.mp4").apply { parentFile!!.mkdirs() }.writeText("film")
        StubHost.install()
        val scanner = MediaStoreAudioScanner(StubHost.app)

        val tracks = scanner.scanTracks()
        assertFalse(tracks.any { it.fileName == "dzwonek.wav" })
        val film = tracks.last()
        assertTrue(film.isVideo)
        assertEquals(1_099_511_627_777L, film.id)
        assertEquals("content://media/external/video/media/1", film.uri)
        val folders = scanner.scanFolders()
        assertEquals(listOf("Jazz", "Movies", "Rock", "Stare"), folders.map { it.name })
        assertEquals(3, folders.first { it.name == "Rock" }.trackCount)
    }
}
