/*
 * Keeps a most-recent-first list of up to ten opened routes in private shared preferences. It
 * stores the list as a count plus indexed uri_N and name_N strings. load reads them back, while
 * add and clear rewrite or wipe the whole store and then release persisted read grants for URIs
 * that left the list.
 */
package app.telrovia.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

class RecentRouteStore(context: Context) {
    companion object {
        private const val KEY_COUNT = "count"
        const val MAX_RECENT_ROUTES = 10
    }

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("recent_gpx_routes", Context.MODE_PRIVATE)

    fun load(): List<RecentRoute> {
        // The stored count is clamped to 0..10, and an index missing either string is skipped
        // instead of failing the load.
        val count = preferences.getInt(KEY_COUNT, 0).coerceIn(0, MAX_RECENT_ROUTES)
        return (0 until count).mapNotNull { index ->
            val uri = preferences.getString(uriKey(index), null)?.let(Uri::parse) ?: return@mapNotNull null
            val displayName = preferences.getString(nameKey(index), null) ?: return@mapNotNull null
            RecentRoute(uri = uri, displayName = displayName)
        }
    }

    fun add(uri: Uri, displayName: String): List<RecentRoute> {
        val previous = load()
        // Re-adding a known URI moves it to the front with the new name instead of duplicating it;
        // anything past the tenth entry is cut.
        val updated = (listOf(RecentRoute(uri, displayName)) + previous.filterNot { it.uri == uri })
            .take(MAX_RECENT_ROUTES)
        persist(updated)
        // Only URIs that fell out of the list lose their grant; adding an eleventh distinct route
        // releases the oldest one.
        previous.filterNot { old -> updated.any { it.uri == old.uri } }.forEach { releaseReadPermission(it.uri) }
        return updated
    }

    fun clear() {
        val existing = load()
        preferences.edit()
            .clear()
            .apply()
        // Grants are released using the list read before the wipe.
        existing.forEach { releaseReadPermission(it.uri) }
    }

    fun releasePermission(uri: Uri) {
        releaseReadPermission(uri)
    }

    private fun persist(routes: List<RecentRoute>) {
        // Clearing first removes leftover keys from a longer earlier list; the inner apply is
        // Kotlin's scope function and the outer apply commits the edit.
        preferences.edit().clear().putInt(KEY_COUNT, routes.size).apply {
            routes.forEachIndexed { index, route ->
                putString(uriKey(index), route.uri.toString())
                putString(nameKey(index), route.displayName)
            }
        }.apply()
    }

    /**
     * Releases only when a persisted read grant exists for exactly this URI; other URIs are left
     * untouched.
     */
    private fun releaseReadPermission(uri: Uri) {
        val persisted = appContext.contentResolver.persistedUriPermissions
        if (persisted.isEmpty()) return
        val hasReadPermission = persisted.any { permission ->
            permission.uri == uri && permission.isReadPermission
        }
        if (hasReadPermission) {
            appContext.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    private fun uriKey(index: Int) = "uri_$index"
    private fun nameKey(index: Int) = "name_$index"
}
