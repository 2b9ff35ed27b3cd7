/*
 * Passes each new slider value to onChange, then redraws the preview from the hsv array; touch
 * start and stop are ignored.
 */
package pl.obrerix.musicapp

import android.widget.SeekBar
import android.widget.TextView

internal class ProfileColorSliderListener(
    private val onChange: (Int) -> Unit,
    private val activity: MainActivity,
    private val preview: TextView,
    private val hsv: FloatArray
) : SeekBar.OnSeekBarChangeListener {
    /**
     * fromUser is ignored, so programmatic changes also run onChange.
     */
    override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
        onChange(value)
        activity.refreshPreview(preview, hsv)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
