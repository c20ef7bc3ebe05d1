/*
 * Holds a recent route's content URI and its shown name.
 */
package app.telrovia.data

import android.net.Uri

data class RecentRoute(
    val uri: Uri,
    val displayName: String,
)
