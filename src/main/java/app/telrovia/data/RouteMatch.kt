/*
 * Where a position falls on a route: the distance along it, the sideways offset and an off-route
 * flag.
 */
package app.telrovia.data

data class RouteMatch(
    val distanceKm: Float,
    val crossTrackMeters: Float,
    val isOffRoute: Boolean = false,
)
