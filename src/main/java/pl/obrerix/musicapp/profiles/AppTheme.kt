/*
 * Enumerates the two app themes, Dark and Light, as enum constants.
 */
package pl.obrerix.musicapp.profiles

enum class AppTheme { Dark, Light }
