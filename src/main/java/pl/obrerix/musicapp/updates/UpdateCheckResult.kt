package pl.obrerix.musicapp.updates

sealed class UpdateCheckResult {
    object UpToDate : UpdateCheckResult()

    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateCheckResult()
}
