/*
 * Returns fetchIfChanged from the panel theme manager, or null if it throws.
 */
package pl.obrerix.musicapp

internal fun fetchPanelThemeIfChanged(activity: MainActivity) = runCatching {
    activity.panelThemeManager.fetchIfChanged()
}.getOrNull()
