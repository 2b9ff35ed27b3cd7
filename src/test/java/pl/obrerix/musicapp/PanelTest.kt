package pl.obrerix.musicapp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.obrerix.musicapp.stubs.StubHost
import pl.obrerix.musicapp.theme.PanelThemeManager
import pl.obrerix.musicapp.updates.UpdateCheckResult
import pl.obrerix.musicapp.updates.UpdateManager

class PanelTest : AppTest() {
    private val panelDir = Files.createTempDirectory("panel").toFile()

    private fun writePanel(path: String, text: String) = File(panelDir, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun theme(accent: String) =
        """{"kolory":{"bg":"#000000","panel":"#111111","panel_strong":"#222222","border":"#333333",""" +
            """"text":"#FFFFFF","muted":"#999999","accent":"$accent","accent_hover":"#444444"}}"""

    @Test
    fun panelColoursAreFetchedAppliedAndCached() {
        val server = StubHost.servePanel()
        val activity = launchApp()
        val root = activity.requireViewById<android.view.View>(R.id.root)
        waitUntil { root.background is ColorDrawable }
        assertEquals(0xFF0F172A.toInt(), (root.background as ColorDrawable).color)
        assertEquals(0xFFF59E0B.toInt(), (activity.profileView.background as ColorDrawable).color)
        server.stop(0)
        StubHost.release()
        val restarted = launchApp()
        assertEquals(0xFF0F172A.toInt(), (restarted.requireViewById<android.view.View>(R.id.root).background as ColorDrawable).color)
    }

    @Test
    fun updateDialogDownloadsTheApkAndOpensTheInstaller() {
        StubHost.servePanel()
        val activity = launchApp()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Wersja 1.0 (dostępna 1.1)", activity.versionView.text)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertArrayEquals(
            File("stubs/panel/aktualizacje/muzyka-1.1.apk").readBytes(),
            File(activity.cacheDir, "muzyka-1.1.apk").readBytes(),
        )
    }

    @Test
    fun themeParsingContrastBlendAndChangeDetection() {
        writePanel("kolory/muzyka.json", theme("#000000"))
        val address = "http://127.0.0.1:${StubHost.servePanel(panelDir).address.port}"
        val manager = PanelThemeManager(StubHost.app, "$address/kolory/muzyka.json")
        val dark = manager.fetchIfChanged()!!
        assertEquals(0xFFFFFFFF.toInt(), dark.onAccent)
        assertEquals(0xFFA5A5A5.toInt(), dark.onAccentMuted)
        assertNull(manager.fetchIfChanged())

        writePanel("kolory/muzyka.json", theme("#12345"))
        assertNull(manager.fetchIfChanged())
        assertEquals(dark, manager.loadCached())

        writePanel("kolory/muzyka.json", theme("#FFFFFF"))
        assertEquals(0xFF0F172A.toInt(), manager.fetchIfChanged()!!.onAccent)
    }

    @Test
    fun updateCheckComparesVersionCodesAndReportsServerErrors() {
        StubHost.servePanel(panelDir)
        val manager = UpdateManager(StubHost.app)
        writePanel("aktualizacje/muzyka.json", """{"versionCode":1,"versionName":"1.0","apkUrl":"a.apk"}""")
        assertEquals(UpdateCheckResult.UpToDate, manager.checkForUpdate())
        writePanel("aktualizacje/muzyka.json", """{"versionCode":2,"versionName":"1.1","apkUrl":"a.apk"}""")
        assertEquals("1.1", (manager.checkForUpdate() as UpdateCheckResult.UpdateAvailable).manifest.versionName)
        File(panelDir, "aktualizacje/muzyka.json").delete()
        assertTrue(runCatching { manager.checkForUpdate() }.exceptionOrNull()!!.message!!.contains("404"))
    }
}
