/*
 * Holds the state of an app update check and download as one immutable value, with every field
 * defaulting to idle or empty.
 */
package app.telrovia.ui

import app.telrovia.data.AppRelease
import java.io.File

data class AppUpdateUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val isUpToDate: Boolean = false,
    val release: AppRelease? = null,
    val downloadedApk: File? = null,
    val message: String? = null,
    val error: String? = null,
)
