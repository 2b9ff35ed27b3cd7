package pl.obrerix.musicapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.obrerix.musicapp.audio.AudioFileTrimmer
import pl.obrerix.musicapp.library.MediaStoreAudioScanner
import pl.obrerix.musicapp.stubs.StubHost

class TrackToolsTest : AppTest() {
    private val rock get() = File(Environment.getExternalStorageDirectory(), "Music/Rock")

    private fun openTool(activity: MainActivity, title: String, tool: String) {
        click(activity.row("Rock"))
        click(activity.row(title), long = true)
        chooseItem(tool)
    }

    /** Fills the open form, saves it and waits for the rescan that follows. */
    private fun MainActivity.fillAndSave(vararg values: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as LinearLayout
        values.forEachIndexed { index, value -> (form.getChildAt(index) as TextView).text = value }
        saveAndWait(dialog)
    }

    private fun MainActivity.saveAndWait(dialog: AlertDialog) {
        val scanned = tracks
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { tracks !== scanned }
    }

    private fun MainActivity.art(title: String) = (row(title) as LinearLayout).getChildAt(0) as ImageView

    @Test
    fun editedTagsAndFileNameShowAfterTheRescan() {
        val activity = launchApp()
        openTool(activity, "Aleja", "Edytuj tagi")
        activity.fillAndSave("Aleja nocą", "aleja.wav", "", "Album", "")
        val track = activity.tracks!!.first { it.title == "Aleja nocą" }
        assertEquals(listOf("Aleja nocą", "Grzmot", "Zmierzch"), activity.trackTitles())
        assertEquals(Triple("aleja.wav", null, null), Triple(track.fileName, track.artist, track.trackNumber))
        assertTrue(File(rock, "aleja.wav").isFile)
    }

    @Test
    fun deletedTrackLeavesScreenAndDisk() {
        val activity = launchApp()
        openTool(activity, "Grzmot", "Usuń plik")
        activity.saveAndWait(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Aleja", "Zmierzch"), activity.trackTitles())
        assertFalse(File(rock, "nagranie-a.wav").exists())
    }

    @Test
    fun trimmedTrackIsShorter() {
        val activity = launchApp()
        openTool(activity, "Grzmot", "Przytnij")
        activity.fillAndSave("0.5", "2,5")
        assertEquals(2000L, activity.tracks!!.first { it.title == "Grzmot" }.durationMs)
        // 8 kHz mono 16-bit: one second less is 16 000 bytes less.
        assertEquals(48112L - 16000, File(rock, "nagranie-a.wav").length())
    }

    @Test
    fun customCoverIsCopiedKeptAndShown() {
        val activity = launchApp()
        openTool(activity, "Aleja", "Okładka")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", picker.intent.action to picker.intent.type)
        val image = File(activity.cacheDir, "obraz.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil { activity.art("Aleja").drawable is BitmapDrawable && activity.albumArtCache.size() > 0 }
        val uri = activity.tracks!!.first { it.title == "Aleja" }.uri
        val cover = activity.customCoverPaths.getValue(uri)
        assertEquals(cover, activity.getSharedPreferences("okladki_utworow", 0).getString(uri, null))
        assertEquals(cover, shadowOf((activity.art("Aleja").drawable as BitmapDrawable).bitmap).createdFromPath)
    }

    @Test
    fun pickedIconBecomesTheFallbackArt() {
        val activity = launchApp()
        click(activity.row("Rock"))
        waitUntil { activity.art("Zmierzch").drawable != null }
        assertEquals(R.drawable.ic_launcher_am, shadowOf(activity.art("Zmierzch").drawable).createdFromResId)
        click(activity.row("‹ Katalogi"))
        openTool(activity, "Zmierzch", "Ikona")
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        val categories = picker.getChildAt(1) as GridLayout
        click((0 until categories.childCount).map(categories::getChildAt).first { (it as TextView).text == "Natura" })
        val emojis = (picker.getChildAt(2) as ScrollView).getChildAt(0) as GridLayout
        click((0 until emojis.childCount).map(emojis::getChildAt).first { (it as TextView).text == "🔥" })
        val uri = activity.tracks!!.first { it.title == "Zmierzch" }.uri
        waitUntil { activity.art("Zmierzch").drawable != null }
        assertEquals("🔥", activity.getSharedPreferences("ikony_utworow", 0).getString(uri, null))
        assertNotEquals(R.drawable.ic_launcher_am, shadowOf(activity.art("Zmierzch").drawable).createdFromResId)
    }

    @Test
    fun trimmerCutsWholeFramesAndRejectsBadRangesAndOtherTypes() {
        // 44.1 kHz stereo: 10 ms are 441 frames of 4 bytes, 31 ms are 1367.1 frames.
        val storage = Environment.getExternalStorageDirectory()
        val data = ByteArray(4410 * 4)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4)
            .putShort(4).putShort(16).put("data".toByteArray()).putInt(data.size).array()
        val stereo = File(storage, "Music/Test/stereo.wav").apply { parentFile!!.mkdirs() }
        stereo.writeBytes(header + data)
        File(storage, "Movies/film.mp4").apply { parentFile!!.mkdirs() }.writeText("film")
        StubHost.install()
        val tracks = MediaStoreAudioScanner(StubHost.app).scanTracks()
        val trimmer = AudioFileTrimmer(StubHost.app)

        trimmer.trim(tracks.first { it.fileName == "stereo.wav" }, 10, 31)
        val trimmed = ByteBuffer.wrap(stereo.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 926 * 4, trimmed.capacity())
        assertEquals(trimmed.capacity() - 8, trimmed.getInt(4))
        assertEquals(926 * 4, trimmed.getInt(40))

        val bad = runCatching { trimmer.trim(tracks.first { it.fileName == "stereo.wav" }, 20, 20) }
        assertEquals("Nieprawidłowy zakres przycinania.", bad.exceptionOrNull()?.message)
        val video = runCatching { trimmer.trim(tracks.first { it.isVideo }, 0, 10) }
        assertTrue(video.exceptionOrNull()!!.message!!.startsWith("Przycinać można tylko pliki WAV"))
    }
}
