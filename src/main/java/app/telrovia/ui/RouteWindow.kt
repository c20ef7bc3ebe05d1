package app.telrovia.ui

/**
 * Holds a route distance span as start and end kilometres.
 */
data class RouteWindow(
    val startKm: Float,
    val endKm: Float,
)
