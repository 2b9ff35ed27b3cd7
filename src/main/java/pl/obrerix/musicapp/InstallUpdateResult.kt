/*
 * Downloads the given update and opens its installer, capturing any exception in the returned
 * Result.
 */
package pl.obrerix.musicapp

import java.io.File
import pl.obrerix.musicapp.updates.UpdateManifest

internal fun MainActivity.installUpdateResult(manifest: UpdateManifest): Result<File> = runCatching {
            updateManager.downloadAndOpenInstaller(manifest)
        }
