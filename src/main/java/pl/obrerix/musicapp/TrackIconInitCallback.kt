/*
 * Waits for EmojiCompat to initialize, then renders the selected emoji category into the grid; Ref
 * holders share the category index and dialog with the caller.
 */
package pl.obrerix.musicapp

import android.app.AlertDialog
import android.widget.GridLayout
import android.widget.ScrollView

import androidx.emoji2.text.EmojiCompat

import kotlin.jvm.internal.Ref

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackIconInitCallback(
    private val emojiGrid: GridLayout,
    private val selectedCategory: Ref.IntRef,
    private val categories: List<MainActivity.TrackEmojiCategory>,
    private val categoryGrid: GridLayout,
    private val emojiScroll: ScrollView,
    private val activity: MainActivity,
    private val track: AudioTrack,
    private val onIconChanged: () -> Unit,
    private val dialog: Ref.ObjectRef<AlertDialog?>
) : EmojiCompat.InitCallback() {
    override fun onInitialized() {
        // The index is read when the posted runnable runs, not when this callback is built.
        emojiGrid.post { activity.renderCategory(selectedCategory, emojiGrid, categories, categoryGrid, emojiScroll, track, onIconChanged, dialog, selectedCategory.element) }
    }
}
