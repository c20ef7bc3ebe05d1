/*
 * One named route point, with flags setting apart user-made and auto-detected markers.
 */
package app.telrovia.data

data class RouteMarker(
    val id: Int,
    val name: String,
    val distanceKm: Float,
    val altitudeMeters: Int,
    val isUserCreated: Boolean = false,
    val isAutoDetected: Boolean = false,
)
