/*
 * Matches GPS fixes to a route whose points carry a cumulative distance, and reports the distance
 * along the route, how far the fix lies from it (cross-track) and an off-route flag. match checks
 * the fix, picks a search range, and calls closestMatch, which projects the route onto a flat
 * plane around the fix. lowerBound and upperBound turn a distance window into point indices, so
 * point distances must never decrease. The last distance, fix time, whole-route search time and
 * near/far counters carry over between calls, so fixes should arrive in time order on one
 * instance.
 */
package app.telrovia.data

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class RouteMatcher(private val coordinates: List<RouteCoordinate>) {
    /**
     * Null until the first accepted match; while null, each call searches the whole route, at most
     * once per 5 s.
     */
    private var lastDistanceKm: Float? = null
    private var lastFixTimeMillis: Long? = null
    /**
     * Shared by the first search and the fallback search, so both count toward the same 5 s limit.
     */
    private var lastGlobalSearchTimeMillis: Long? = null
    private var consecutiveFarFixes = 0
    private var consecutiveNearFixes = 0
    private var isOffRoute = false

    init {
        require(coordinates.size >= 2)
    }

    fun match(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        fixTimeMillis: Long,
        speedMetersPerSecond: Float = 0f,
    ): RouteMatch? {
        // NaN or out-of-range coordinates and accuracy above 100 m are dropped without touching
        // any state.
        if (!latitude.isFinite() || latitude !in -90.0..90.0 ||
            !longitude.isFinite() || longitude !in -180.0..180.0 ||
            !accuracyMeters.isFinite() || accuracyMeters > MAX_ACCEPTED_ACCURACY_METERS
        ) {
            return null
        }

        val previous = lastDistanceKm
        // Without a known position, full-route searches are rate limited.
        if (previous == null &&
            lastGlobalSearchTimeMillis?.let { fixTimeMillis - it < GLOBAL_REACQUIRE_INTERVAL_MILLIS } == true
        ) {
            return null
        }
        // Example: 10 s since the last fix at 20 m/s gives 200 m, so the budget is 0.25 + 0.2 =
        // 0.45 km. The budget is capped at 2 km, and a clock that runs backwards counts as 0 s.
        val elapsedSeconds = ((fixTimeMillis - (lastFixTimeMillis ?: fixTimeMillis)).coerceAtLeast(0L)) / 1000f
        val movementMeters = (speedMetersPerSecond.takeIf(Float::isFinite) ?: 0f)
            .coerceAtLeast(0f) * elapsedSeconds
        val movementBudgetKm = max(0.25f, (0.25f + movementMeters / 1_000f).coerceAtMost(2.0f))
        // Search the whole route first, then only a window around the last matched distance.
        val searchRange = if (previous == null) {
            lastGlobalSearchTimeMillis = fixTimeMillis
            coordinates.indices
        } else {
            // Stepping one index down keeps the segment that starts before the window.
            // upperBound's point closes the last segment, because closestMatch pairs each index
            // with the next one.
            val lower = (lowerBound((previous - movementBudgetKm).coerceAtLeast(0f)) - 1).coerceAtLeast(0)
            val upper = upperBound((previous + movementBudgetKm).coerceAtMost(coordinates.last().distanceKm))
                .coerceAtMost(coordinates.lastIndex)
            lower..upper
        }
        // Example: 30 m accuracy gives 100 m, and 80 m accuracy gives 160 m.
        val acceptedDistanceMeters = max(100f, accuracyMeters * 2f)
        var match = closestMatch(latitude, longitude, searchRange)
        // If the window finds nothing close enough, the whole route is searched, but only 5 s
        // after the last whole-route search. Otherwise the far window match stands.
        if ((match == null || match.crossTrackMeters > acceptedDistanceMeters) && previous != null &&
            lastGlobalSearchTimeMillis?.let { fixTimeMillis - it >= GLOBAL_REACQUIRE_INTERVAL_MILLIS } != false
        ) {
            lastGlobalSearchTimeMillis = fixTimeMillis
            match = closestMatch(latitude, longitude, coordinates.indices)
        }
        // No usable segment in range: the fix time is still recorded.
        val accepted = match ?: run {
            lastFixTimeMillis = fixTimeMillis
            return null
        }
        // Accuracy is at most 100 m here, so this is always 800 m. Values between 800 and 1000 m
        // reset both counters.
        val nearDistanceMeters = max(800f, accuracyMeters * 1.5f)
        // Three fixes in a row beyond 1000 m set the flag, and two fixes in a row within 800 m
        // clear it.
        if (accepted.crossTrackMeters > OFF_ROUTE_THRESHOLD_METERS) {
            consecutiveFarFixes += 1
            consecutiveNearFixes = 0
            if (consecutiveFarFixes >= FAR_FIXES_TO_MARK_OFF_ROUTE) isOffRoute = true
        } else if (accepted.crossTrackMeters <= nearDistanceMeters) {
            consecutiveNearFixes += 1
            consecutiveFarFixes = 0
            if (consecutiveNearFixes >= NEAR_FIXES_TO_CLEAR_OFF_ROUTE) isOffRoute = false
        } else {
            consecutiveFarFixes = 0
            consecutiveNearFixes = 0
        }

        // Off-route matches also move the window.
        lastDistanceKm = accepted.distanceKm
        lastFixTimeMillis = fixTimeMillis
        return RouteMatch(accepted.distanceKm, accepted.crossTrackMeters, isOffRoute)
    }

    // Projects points onto a local flat plane around the fix and finds the nearest segment point.
    private fun closestMatch(latitude: Double, longitude: Double, indices: IntRange): RouteMatch? {
        // Equirectangular approximation: east offsets shrink with the cosine of the fix latitude.
        val cosLatitude = cos(Math.toRadians(latitude))
        var bestDistanceKm = 0f
        var bestCrossTrackMeters = Double.POSITIVE_INFINITY
        for (index in indices.first until min(indices.last, coordinates.lastIndex)) {
            val start = coordinates[index]; val end = coordinates[index + 1]
            val segmentKm = end.distanceKm - start.distanceKm
            // Segments whose distance doesn't increase, or whose planar length is zero, are
            // skipped.
            if (segmentKm <= 0f) continue
            val startEastMeters = Math.toRadians(start.longitude - longitude) * earthRadiusMeters * cosLatitude
            val startNorthMeters = Math.toRadians(start.latitude - latitude) * earthRadiusMeters
            val endEastMeters = Math.toRadians(end.longitude - longitude) * earthRadiusMeters * cosLatitude
            val endNorthMeters = Math.toRadians(end.latitude - latitude) * earthRadiusMeters
            val segmentEastMeters = endEastMeters - startEastMeters
            val segmentNorthMeters = endNorthMeters - startNorthMeters
            val lengthSquared = segmentEastMeters * segmentEastMeters + segmentNorthMeters * segmentNorthMeters
            if (lengthSquared <= 0.0) continue
            // Projects the fix (the origin) onto the segment and clamps it to the endpoints.
            // Example: a segment from (-100, 0) to (100, 0) gives 0.5, which is its midpoint.
            val progress = (-(startEastMeters * segmentEastMeters + startNorthMeters * segmentNorthMeters) / lengthSquared)
                .coerceIn(0.0, 1.0)
            val closestEast = startEastMeters + segmentEastMeters * progress
            val closestNorth = startNorthMeters + segmentNorthMeters * progress
            val crossTrackMeters = sqrt(closestEast * closestEast + closestNorth * closestNorth)
            if (crossTrackMeters < bestCrossTrackMeters) {
                bestCrossTrackMeters = crossTrackMeters
                bestDistanceKm = start.distanceKm + segmentKm * progress.toFloat()
            }
        }
        // An infinite best means no segment was checked.
        return bestDistanceKm.takeIf { bestCrossTrackMeters.isFinite() }
            ?.let { RouteMatch(it, bestCrossTrackMeters.toFloat()) }
    }

    /**
     * Returns the first index whose distance is at least the given value, or size if there is
     * none.
     */
    private fun lowerBound(distanceKm: Float): Int {
        var lower = 0; var upper = coordinates.size
        while (lower < upper) { val middle = (lower + upper) ushr 1; if (coordinates[middle].distanceKm < distanceKm) lower = middle + 1 else upper = middle }
        return lower
    }

    /**
     * Returns the first index whose distance exceeds the given value, or size if there is none.
     */
    private fun upperBound(distanceKm: Float): Int {
        var lower = 0; var upper = coordinates.size
        while (lower < upper) { val middle = (lower + upper) ushr 1; if (coordinates[middle].distanceKm <= distanceKm) lower = middle + 1 else upper = middle }
        return lower
    }

    companion object {
        const val MAX_ACCEPTED_ACCURACY_METERS = 100f
        private const val OFF_ROUTE_THRESHOLD_METERS = 1_000f
        private const val NEAR_FIXES_TO_CLEAR_OFF_ROUTE = 2
        private const val FAR_FIXES_TO_MARK_OFF_ROUTE = 3
        private const val GLOBAL_REACQUIRE_INTERVAL_MILLIS = 5_000L
        private const val earthRadiusMeters = 6_371_000.0
    }
}
