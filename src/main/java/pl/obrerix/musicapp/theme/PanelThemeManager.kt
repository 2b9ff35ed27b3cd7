/*
 * Downloads a colour palette as JSON from a URL, turns it into a PanelTheme and keeps the last
 * accepted JSON text in SharedPreferences. loadCached rebuilds a theme from that stored text
 * without the network, while fetchIfChanged downloads, parses and stores only when the text
 * differs. Both paths go through parse, which reads hex strings into opaque ARGB ints and derives
 * the on-accent colours from the accent by luminance contrast and blending. Network and parse
 * failures come back as null rather than as exceptions.
 */
package pl.obrerix.musicapp.theme

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.pow

class PanelThemeManager(
    context: Context,
    private val themeJsonUrl: String = "https://panel.example/api/panel-513/kolory/muzyka.json",
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadCached(): PanelTheme? {
        // A missing entry means no JSON was ever accepted; a stored string that no longer parses
        // also yields null.
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        return runCatching { parse(raw) }.getOrNull()
    }

    fun fetchIfChanged(): PanelTheme? {
        val raw = runCatching { readText(themeJsonUrl) }.getOrNull() ?: return null
        val nextTheme = runCatching { parse(raw) }.getOrNull() ?: return null
        val cachedJson = prefs.getString(KEY_JSON, null)
        // Parsing runs before this check, so broken JSON never replaces the cache; the check
        // compares exact text, so a whitespace-only change still counts as new.
        if (raw == cachedJson) return null

        // apply() writes asynchronously, so a loadCached call made right after this returns still
        // sees the new text in memory.
        prefs.edit().putString(KEY_JSON, raw).apply()
        return nextTheme
    }

    private fun parse(raw: String): PanelTheme {
        val kolory = JSONObject(raw).getJSONObject("kolory")
        val accent = kolory.parseColor("accent")
        val onAccent = contrastingText(accent)
        return PanelTheme(
            background = kolory.parseColor("bg"),
            surface = kolory.parseColor("panel"),
            surfaceAlt = kolory.parseColor("panel_strong"),
            border = kolory.parseColor("border"),
            textPrimary = kolory.parseColor("text"),
            textSecondary = kolory.parseColor("muted"),
            accent = accent,
            accentDark = kolory.parseColor("accent_hover"),
            onAccent = onAccent,
            onAccentMuted = blend(base = onAccent, into = accent, ratio = 0.35f),
        )
    }

    private fun JSONObject.parseColor(pole: String): Int = getString(pole).parseHexColor()

    private fun readText(url: String): String {
        // Blocks the calling thread for up to 10 seconds to connect and up to another 10 seconds
        // to read.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            instanceFollowRedirects = true
        }

        try {
            val code = connection.responseCode
            // Any non-2xx status throws here, and fetchIfChanged turns that into null.
            if (code !in 200..299) {
                error("Serwer zwrócił kod $code")
            }
            return connection.inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun String.parseHexColor(): Int {
        val clean = trim().removePrefix("#")
        require(clean.length == 6) { "Kolor musi być w formacie #RRGGBB: $this" }
        // E.g. "#1E293B" becomes 0x1E293B with alpha 0xFF forced on; other lengths or non-hex
        // digits throw, and the callers catch that.
        return 0xFF000000.toInt() or clean.toInt(16)
    }

    fun contrastingText(color: Int): Int {
        // Relative luminance of the colour
        val luminance = 0.2126 * color.r.linear + 0.7152 * color.g.linear + 0.0722 * color.b.linear
        val darkText = 0xFF0F172A.toInt()
        val lightText = 0xFFFFFFFF.toInt()
        // Ties choose dark text. Pure white (luminance 1.0) gives 21 against 1, so dark text.
        val contrastWithDark = (luminance + 0.05) / 0.05
        val contrastWithLight = 1.05 / (luminance + 0.05)
        return if (contrastWithDark >= contrastWithLight) darkText else lightText
    }

    private val Int.r: Double get() = ((this shr 16) and 0xFF) / 255.0
    private val Int.g: Double get() = ((this shr 8) and 0xFF) / 255.0
    private val Int.b: Double get() = (this and 0xFF) / 255.0
    private val Double.linear: Double
        get() = if (this <= 0.03928) this / 12.92 else ((this + 0.055) / 1.055).pow(2.4)

    private fun blend(base: Int, into: Int, ratio: Float): Int {
        val safeRatio = ratio.coerceIn(0f, 1f)
        val alpha = 0xFF
        val red = base.blendComponent(into, 16, safeRatio)
        val green = base.blendComponent(into, 8, safeRatio)
        val blue = base.blendComponent(into, 0, safeRatio)
        return (alpha shl 24) or (red shl 16) or (green shl 8) or blue
    }

    private fun Int.blendComponent(into: Int, shift: Int, ratio: Float): Int {
        val left = (this shr shift) and 0xFF
        val right = (into shr shift) and 0xFF
        // Mixes linearly and truncates: white 255 blended into 59 at ratio 0.35 gives 255 × 0.65 +
        // 59 × 0.35 = 186.4, which becomes 186.
        return (left * (1f - ratio) + right * ratio).toInt().coerceIn(0, 255)
    }

    private companion object {
        const val PREFS_NAME = "motyw_panelu"
        const val KEY_JSON = "kolory_json"
        const val TIMEOUT_MS = 10_000
    }
}
