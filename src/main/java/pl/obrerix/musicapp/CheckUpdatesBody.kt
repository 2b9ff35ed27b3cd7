/*
 * Runs an update check off the main thread, then shows the outcome in the version label,
 * pendingUpdate and messages to the user. When silent, the "checking" label and both toasts are
 * skipped, but an available update still opens the dialog. Each outcome resets or sets
 * pendingUpdate, so it reflects the latest check.
 */
package pl.obrerix.musicapp

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.obrerix.musicapp.updates.UpdateCheckResult

internal suspend fun MainActivity.checkUpdatesBody(silent: Boolean) {
        if (!silent) {
            versionView.text = "sprawdzanie..."
        }
        // withContext resumes on the caller's dispatcher, so the view updates below do not run on
        // IO.
        withContext(Dispatchers.IO) { checkUpdatesResult() }
            .onSuccess { result ->
                when (result) {
                    is UpdateCheckResult.UpToDate -> {
                        pendingUpdate = null
                        versionView.text = versionLabel()
                        if (!silent) {
                            Toast.makeText(this, "Nie ma nowszej wersji.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    is UpdateCheckResult.UpdateAvailable -> {
                        pendingUpdate = result.manifest
                        versionView.text = versionLabel()
                        showUpdateDialog(result.manifest)
                    }
                }
            }
            .onFailure {
                // A failed check clears any earlier pending update, just as an up-to-date result
                // does.
                pendingUpdate = null
                versionView.text = versionLabel()
                if (!silent) {
                    Toast.makeText(
                        this,
                        "Nie udało się sprawdzić wersji: ${it.message ?: "błąd"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }
