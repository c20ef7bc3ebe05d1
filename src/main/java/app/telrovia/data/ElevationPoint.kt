package app.telrovia.data

/**
 * One profile sample: distance along the route in kilometres and altitude in metres.
 */
data class ElevationPoint(
    val distanceKm: Float,
    val altitudeMeters: Int,
)
