/*
 * Wraps the update manager's check so thrown exceptions become a failed Result.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.updates.UpdateCheckResult

internal fun MainActivity.checkUpdatesResult(): Result<UpdateCheckResult> = runCatching { updateManager.checkForUpdate() }
