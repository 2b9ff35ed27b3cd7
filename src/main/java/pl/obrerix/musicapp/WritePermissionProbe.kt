/*
 * Opens the uri read-write and closes it; exceptions become a failed Result.
 */
package pl.obrerix.musicapp

import android.net.Uri

internal fun probeWritePermission(activity: MainActivity, uri: Uri) = runCatching {
    activity.contentResolver.openFileDescriptor(uri, "rw")?.use { }
}
