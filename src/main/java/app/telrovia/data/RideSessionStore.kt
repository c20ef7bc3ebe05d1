/*
 * Keeps one ride's state in private shared preferences. begin stores the route and resets the
 * match values, updateMatch overwrites them, and end erases every key. read rebuilds a snapshot
 * from those keys, using defaults for any that are missing.
 */
package app.telrovia.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class RideSessionStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A negative stored float reads back as null. That covers the -1 written by begin or by a null
     * argument, and a missing key, which falls back to the same default.
     */
    fun read(): RideSessionSnapshot = RideSessionSnapshot(
        isActive = preferences.getBoolean(KEY_ACTIVE, false),
        routeUri = preferences.getString(KEY_ROUTE_URI, null)?.let(Uri::parse),
        routeName = preferences.getString(KEY_ROUTE_NAME, null),
        distanceKm = preferences.getFloat(KEY_DISTANCE_KM, INVALID_DISTANCE)
            .takeIf { it >= 0f },
        accuracyMeters = preferences.getFloat(KEY_ACCURACY_METERS, INVALID_ACCURACY)
            .takeIf { it >= 0f },
        isOffRoute = preferences.getBoolean(KEY_OFF_ROUTE, false),
    )

    /**
     * Resetting distance, accuracy and off-route in the same edit keeps values from an earlier
     * ride from appearing with the new route.
     */
    fun begin(uri: Uri, routeName: String) {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_ROUTE_URI, uri.toString())
            .putString(KEY_ROUTE_NAME, routeName)
            .putFloat(KEY_DISTANCE_KM, INVALID_DISTANCE)
            .putFloat(KEY_ACCURACY_METERS, INVALID_ACCURACY)
            .putBoolean(KEY_OFF_ROUTE, false)
            .apply()
    }

    fun updateMatch(
        distanceKm: Float?,
        accuracyMeters: Float?,
        isOffRoute: Boolean,
    ) {
        // Shared preferences cannot hold a null float, so null is stored as -1.
        preferences.edit()
            .putFloat(KEY_DISTANCE_KM, distanceKm ?: INVALID_DISTANCE)
            .putFloat(KEY_ACCURACY_METERS, accuracyMeters ?: INVALID_ACCURACY)
            .putBoolean(KEY_OFF_ROUTE, isOffRoute)
            .apply()
    }

    fun end() {
        // After clearing, read reports an inactive session with every field null or false.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "ride_session"
        const val KEY_ACTIVE = "active"
        const val KEY_ROUTE_URI = "route_uri"
        const val KEY_ROUTE_NAME = "route_name"
        const val KEY_DISTANCE_KM = "distance_km"
        const val KEY_ACCURACY_METERS = "accuracy_meters"
        const val KEY_OFF_ROUTE = "off_route"
        const val INVALID_DISTANCE = -1f
        const val INVALID_ACCURACY = -1f
    }
}
