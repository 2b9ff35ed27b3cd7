/*
 * Suspends while the activity's scanner collects audio tracks and returns the scanner's list.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.library.AudioTrack

internal suspend fun MainActivity.scannedTracks(): List<AudioTrack> = scanner.scanTracks()
