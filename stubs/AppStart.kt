// The start: does the host's part (StubHost), launches MainActivity and prints what its screen
// shows. Optional steps, separated by ";", act as a user would:
//   mvn test -Dtest=AppStart -Dkroki="klik Rock (3); klik Sortuj: tytuł; klik wykonawca"
// Steps: "klik TEXT", "dlugo TEXT" (long press), "wpisz HINT=TEXT", "suwak N=VALUE" (N-th slider),
// "czekaj SECONDS", "obraz PATH" (answers the image picker with that file).
package pl.obrerix.musicapp.stubs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pl.obrerix.musicapp.MainActivity
import pl.obrerix.musicapp.R

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private lateinit var activity: Activity
    private var lastToast: String? = null

    @Test
    fun start() {
        StubHost.install()
        val server = StubHost.servePanel()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubHost.player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) =
                println("(odtwarzacz: ${mediaItem?.mediaMetadata?.title})")
        })
        StubHost.idle(2000)
        printScreen("start")
        System.getProperty("kroki").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val (command, argument) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (command) {
                "klik" -> press(argument, long = false)
                "dlugo" -> press(argument, long = true)
                "wpisz" -> argument.split("=", limit = 2).let { (hint, text) ->
                    views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(text)
                }
                "suwak" -> argument.split("=").let { (index, value) ->
                    views().filterIsInstance<SeekBar>()[index.toInt()].progress = value.toInt()
                }
                "czekaj" -> StubHost.idle((argument.toDouble() * 1000).toLong())
                "obraz" -> shadowOf(activity).receiveResult(
                    shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.fromFile(File(argument).absoluteFile))
                )
                else -> error("Nieznany krok: $step")
            }
            StubHost.idle(1000)
            printScreen(step)
        }
        server.stop(0)
    }

    private fun openDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** The open dialog's views first, then the screen's. */
    private fun views(): List<View> =
        listOfNotNull(openDialog()?.window?.decorView, activity.window.decorView).flatMap(::flatten)

    private fun flatten(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { flatten(group.getChildAt(it)) } } ?: emptyList())

    /** The dialog's list choices (none when it has no list). */
    private fun items(dialog: AlertDialog): List<CharSequence> = runCatching { shadowOf(dialog).items.toList() }.getOrDefault(emptyList())

    private fun press(text: String, long: Boolean) {
        val dialog = openDialog()
        val item = dialog?.let { items(it).indexOfFirst { item -> item.toString() == text } } ?: -1
        if (item >= 0) return shadowOf(dialog).clickOnItem(item)
        val textViews = views().filterIsInstance<TextView>().filter { it.isShown }
        var view: View? = textViews.firstOrNull { it.text.toString().trim() == text }
            ?: textViews.firstOrNull { it.text.contains(text) }
            ?: error("Nie ma na ekranie: $text")
        while (view != null && !(if (long) view.isLongClickable else view.hasOnClickListeners())) view = view.parent as? View
        if (long) view?.performLongClick() else view?.performClick()
    }

    /** A track's art: the cover file's name, the placeholder, or the drawn icon. */
    private fun artOf(view: ImageView): String {
        val drawable = view.drawable as? BitmapDrawable ?: return "brak"
        val path = shadowOf(drawable.bitmap).createdFromPath
        return path?.substringAfterLast('/') ?: if (shadowOf(drawable).createdFromResId > 0) "zastępcza" else "ikona"
    }

    private fun printScreen(step: String) {
        println("\n=== $step ===")
        val colours = listOf(R.id.root, R.id.profile).map { (activity.requireViewById<View>(it).background as? ColorDrawable)?.color }
        println("(kolory: tło ${colours[0]?.let { "#%06X".format(it and 0xFFFFFF) }}, nagłówek ${colours[1]?.let { "#%06X".format(it and 0xFFFFFF) }})")
        flatten(activity.window.decorView).forEach {
            when {
                !it.isShown -> Unit
                it is ImageView && it.tag != null -> println("[okładka: ${artOf(it)}]")
                it is EditText -> println("[${it.hint}: ${it.text}]")
                it is TextView && it.text.isNotBlank() -> println(it.text.toString().replace("\n", " | "))
            }
        }
        openDialog()?.let { dialog ->
            println("--- okno: ${shadowOf(dialog).title}")
            items(dialog).forEach { println("  * $it") }
            flatten(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() || it is EditText }
                .forEach { println("  " + if (it is EditText) "[${it.hint}: ${it.text}]" else it.text) }
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let {
            lastToast = it
            println("--- komunikat: $it")
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("--- uruchomiono: $it") }
    }
}
