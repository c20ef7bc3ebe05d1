/*
 * Persists each route's marker edits in private SharedPreferences, keyed by the route's URI
 * string, as one JSON object holding every marker plus the ids of removed route waypoints. save
 * writes that object. restore rebuilds the list from the given route: it drops deleted waypoints
 * and applies saved renames, then appends saved auto-detected and user markers with their
 * distances clamped to the route length.
 */
package app.telrovia.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RouteMarkerStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun restore(uri: Uri, route: RouteData): List<RouteMarker> {
        // Nothing is stored for a URI until save runs for it, so an unsaved route gets its own
        // markers back unchanged.
        val encoded = preferences.getString(uri.toString(), null) ?: return route.markers
        return try {
            val json = JSONObject(encoded)
            val savedMarkers = json.getJSONArray(KEY_MARKERS).toMarkerList()
            // Both arrays are required: getJSONArray throws JSONException if either key is absent,
            // and the catch below turns that into an IllegalArgumentException.
            val deletedWaypoints = json.getJSONArray(KEY_DELETED_WAYPOINTS).toIntSet()

            // Saved route waypoints only carry renamed names; position comes from the route itself.
            val waypointNameOverrides = savedMarkers
                .filterNot { it.isUserCreated || it.isAutoDetected }
                .associateBy { it.id }
            // A waypoint's saved distance and altitude are ignored, so it always follows the
            // current route geometry.
            val waypoints = route.markers
                .filterNot { it.id in deletedWaypoints }
                .map { waypoint -> waypointNameOverrides[waypoint.id]?.let { waypoint.copy(name = it.name) } ?: waypoint }
            val autoDetected = savedMarkers
                .filter { it.isAutoDetected }
                .map { marker ->
                    val distanceKm = marker.distanceKm.coerceIn(0f, route.distanceKm)
                    marker.copy(distanceKm = distanceKm, altitudeMeters = route.altitudeAt(distanceKm))
                }
            val user = savedMarkers
                .filter { it.isUserCreated }
                .map { marker ->
                    val distanceKm = marker.distanceKm.coerceIn(0f, route.distanceKm)
                    marker.copy(distanceKm = distanceKm, altitudeMeters = route.altitudeAt(distanceKm))
                }
            // The result is always ordered waypoints, then auto-detected, then user markers,
            // whatever the order the markers were saved in.
            waypoints + autoDetected + user
        } catch (error: JSONException) {
            // Any parse failure becomes an IllegalArgumentException with a user-facing message,
            // and the JSONException is kept as the cause.
            throw IllegalArgumentException("No se pudieron cargar los marcadores guardados de esta ruta. Vuelve a importarla.", error)
        }
    }

    fun save(uri: Uri, route: RouteData, markers: List<RouteMarker>) {
        // Markers with neither flag count as route waypoints.
        val persistedMarkers = markers.filterNot { it.isUserCreated || it.isAutoDetected }
        val persistedWaypointIds = persistedMarkers.mapTo(linkedSetOf()) { it.id }
        // Route waypoints absent from the given markers are remembered as deleted.
        val deletedWaypoints = route.markers
            .filterNot { it.id in persistedWaypointIds }
            .map { it.id }
        // Every marker is written in full, although restore uses only the name from waypoint
        // entries.
        val json = JSONObject()
            .put(KEY_MARKERS, markers.toJsonArray())
            .put(KEY_DELETED_WAYPOINTS, JSONArray(deletedWaypoints))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a restore that follows already sees this value.
        preferences.edit()
            .putString(uri.toString(), json.toString())
            .apply()
    }

    private fun List<RouteMarker>.toJsonArray(): JSONArray = JSONArray().also { array ->
        forEach { marker ->
            array.put(
                JSONObject()
                    .put("id", marker.id)
                    .put("name", marker.name)
                    .put("distanceKm", marker.distanceKm.toDouble())
                    .put("altitudeMeters", marker.altitudeMeters)
                    .put("userCreated", marker.isUserCreated)
                    .put("autoDetected", marker.isAutoDetected),
            )
        }
    }

    /**
     * userCreated and autoDetected default to false when absent, while any other missing field
     * throws JSONException.
     */
    private fun JSONArray.toMarkerList(): List<RouteMarker> = List(length()) { index ->
        val json = getJSONObject(index)
        RouteMarker(
            id = json.getInt("id"),
            name = json.getString("name"),
            distanceKm = json.getDouble("distanceKm").toFloat(),
            altitudeMeters = json.getInt("altitudeMeters"),
            isUserCreated = json.optBoolean("userCreated", false),
            isAutoDetected = json.optBoolean("autoDetected", false),
        )
    }

    /**
     * Duplicate ids collapse into one entry.
     */
    private fun JSONArray.toIntSet(): Set<Int> = buildSet {
        repeat(length()) { index -> add(getInt(index)) }
    }

    private companion object {
        const val PREFERENCES_NAME = "route_markers"
        const val KEY_MARKERS = "markers"
        const val KEY_DELETED_WAYPOINTS = "deleted_waypoints"
    }
}
