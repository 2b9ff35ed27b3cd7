/*
 * Holds ARGB colour ints for panel backgrounds, text and accent, as built by PanelThemeManager.
 */
package pl.obrerix.musicapp.theme

data class PanelTheme(
    val background: Int,
    val surface: Int,
    val surfaceAlt: Int,
    val border: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val accent: Int,
    val accentDark: Int,
    val onAccent: Int,
    val onAccentMuted: Int,
)
