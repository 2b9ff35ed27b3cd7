package pl.obrerix.musicapp

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.obrerix.musicapp.stubs.StubHost

class FolderMoveTest : AppTest() {
    private val storage get() = Environment.getExternalStorageDirectory()

    @Test
    fun folderMovesToAnotherCatalog() {
        val activity = launchApp()
        click(activity.row("Rock"), long = true)
        assertEquals(listOf("Archiwum"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        chooseItem("Archiwum")
        waitUntil { activity.catalogs.size == 2 && activity.catalogs[0].folders.size == 2 }
        assertEquals(
            listOf("Katalog: Archiwum", "    Rock (3)", "    Stare (1)", "Katalog: Music", "    Jazz (1)"),
            activity.rowTexts(),
        )
        assertEquals(setOf("nagranie-a.wav", "nagranie-b.wav", "nagranie-c.wav"), File(storage, "Music/Archiwum/Rock").list()!!.toSet())
    }

    @Test
    fun relativePathIsTakenFromTheStorageRoot() {
        val activity = launchApp()
        assertEquals("Music/Rock/", activity.mediaStoreRelativePathFor(File(storage, "Music/Rock")))
        assertNull(activity.mediaStoreRelativePathFor(File("/data/muzyka")))
    }
}
