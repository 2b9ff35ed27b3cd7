package pl.obrerix.musicapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.obrerix.musicapp.profiles.profileDataStore
import pl.obrerix.musicapp.stubs.StubHost
import pl.obrerix.musicapp.updates.UpdateManager

/** Runs under Robolectric; after each test its activities are destroyed and the host's part released. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun releaseHost() {
        // Work of a finished test's activity must not wait on its main looper in later tests.
        launched.forEach { it.pause().stop().destroy() }
        StubHost.idle()
        StubHost.release()
    }

    /** Starts MainActivity as the start does; without a served panel the panel address refuses at once. */
    fun launchApp(): MainActivity {
        StubHost.install()
        val prefs = StubHost.app.getSharedPreferences(UpdateManager.PREFS_NAME, 0)
        if (!prefs.contains(UpdateManager.KEY_PANEL_ADDRESS)) {
            prefs.edit().putString(UpdateManager.KEY_PANEL_ADDRESS, "http://127.0.0.1:9").commit()
        }
        // The DataStore delegate outlives a test in Robolectric's sandbox, so each start begins empty.
        runBlocking { StubHost.app.profileDataStore.edit { it.clear() } }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        launched += controller
        val activity = controller.get()
        waitUntil { activity.controller != null && activity.tracks != null && activity.activeProfile != null }
        return activity
    }
}

internal fun MainActivity.rows(): List<View> =
    requireViewById<LinearLayout>(R.id.list).let { list -> (0 until list.childCount).map(list::getChildAt) }

private fun View.rowText() = ((this as? LinearLayout)?.getChildAt(1) ?: this).let { (it as TextView).text.toString() }

internal fun MainActivity.rowTexts() = rows().map { it.rowText() }

internal fun MainActivity.row(text: String) = rows().first { it.rowText().trim().startsWith(text) }

internal fun MainActivity.trackTitles() = rows().filterIsInstance<LinearLayout>().map { it.rowText().substringBefore('\n') }

/** Lets the app work until the condition holds, for at most 10 s of real time. */
internal fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) StubHost.idle(50)
}

internal fun click(view: View, long: Boolean = false) {
    if (long) view.performLongClick() else view.performClick()
    StubHost.idle()
}

internal fun chooseItem(text: String) {
    val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    dialog.clickOnItem(dialog.items.indexOfFirst { it == text })
    StubHost.idle()
}
