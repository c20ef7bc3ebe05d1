/*
 * A route point's position plus its distance along the route.
 */
package app.telrovia.data

data class RouteCoordinate(
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Float,
)
