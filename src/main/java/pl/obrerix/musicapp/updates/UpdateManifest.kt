package pl.obrerix.musicapp.updates

import org.json.JSONObject

/**
 * What the panel's update manifest holds: {"versionCode": 2, "versionName": "1.1", "apkUrl": "..."}.
 */
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
) {
    companion object {
        fun parse(raw: String): UpdateManifest {
            val json = JSONObject(raw)
            return UpdateManifest(
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
            )
        }
    }
}
