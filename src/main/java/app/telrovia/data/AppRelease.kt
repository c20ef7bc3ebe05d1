package app.telrovia.data

import java.net.URL

/**
 * A newer release as the update manifest describes it; sha256 is lowercase hex.
 */
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: URL,
    val apkSizeBytes: Long,
    val sha256: String,
)
