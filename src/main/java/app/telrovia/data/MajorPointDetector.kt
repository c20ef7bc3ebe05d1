/*
 * Finds prominent summits and valleys along a route's elevation profile and turns them into
 * auto-detected markers. detect scans the profile with a prominence threshold and drops extremes
 * near either end. It then snaps each one to the highest or lowest raw sample in a small window
 * and numbers summits and valleys separately.
 */
package app.telrovia.data

import kotlin.math.max
import kotlin.math.min

object MajorPointDetector {
    /**
     * An altitude reversal of at least this many meters confirms the running peak or trough;
     * smaller wiggles are ignored.
     */
    private const val PROMINENCE_METERS = 40
    private const val REFINEMENT_RADIUS_KM = 0.05f
    private const val ROUTE_EDGE_MARGIN_KM = 0.15f
    /**
     * Each marker id is this base plus the extreme's position after filtering, so the third kept
     * extreme gets 1_000_000_002.
     */
    private const val AUTO_MARKER_ID_BASE = 1_000_000_000

    fun detect(route: RouteData): List<RouteMarker> {
        val points = route.profileBetween(
            startDistanceKm = 0f,
            endDistanceKm = route.distanceKm,
            maxPoints = route.profile.size,
        )
        if (points.size < 3) return emptyList()

        val extremes = mutableListOf<DetectedExtreme>()
        var previousExtreme = points.first()
        // Because scanning starts in rising mode, a profile that first drops 40 m records its
        // first point as a summit; the edge-margin filter below removes it when it lies within
        // 0.15 km of the start.
        var isRising = true

        // Follow the running peak (or trough) and record it once the profile
        // has turned back by at least PROMINENCE_METERS.
        points.drop(1).forEach { point ->
            if (isRising) {
                if (point.altitudeMeters > previousExtreme.altitudeMeters) {
                    previousExtreme = point
                } else if (previousExtreme.altitudeMeters - point.altitudeMeters >= PROMINENCE_METERS) {
                    extremes += DetectedExtreme(previousExtreme, isSummit = true)
                    previousExtreme = point
                    isRising = false
                }
            } else {
                if (point.altitudeMeters < previousExtreme.altitudeMeters) {
                    previousExtreme = point
                } else if (point.altitudeMeters - previousExtreme.altitudeMeters >= PROMINENCE_METERS) {
                    extremes += DetectedExtreme(previousExtreme, isSummit = false)
                    previousExtreme = point
                    isRising = true
                }
            }
        }

        // The candidate still being tracked when the loop ends is never confirmed, so the final
        // climb or descent adds no marker; extremes within 0.15 km of either end are dropped here.
        return extremes
            .filter {
                it.point.distanceKm in ROUTE_EDGE_MARGIN_KM..route.distanceKm - ROUTE_EDGE_MARGIN_KM
            }
            .map { extreme ->
                val refined = route.rawProfileBetween(
                    startDistanceKm = max(0f, extreme.point.distanceKm - REFINEMENT_RADIUS_KM),
                    endDistanceKm = min(route.distanceKm, extreme.point.distanceKm + REFINEMENT_RADIUS_KM),
                )
                // Re-picks the highest raw sample for a summit, or the lowest for a valley, within
                // ±0.05 km of the detected point, clamped to the route bounds.
                val exact = if (extreme.isSummit) refined.maxBy { it.altitudeMeters } else refined.minBy { it.altitudeMeters }
                extreme.copy(point = exact)
            }
            .let { detectedExtremes ->
                var summitNumber = 0
                var valleyNumber = 0
                // Summits and valleys are counted separately: summit, valley, summit become Cima
                // 1, Valle 1, Cima 2, while the id uses the combined index.
                detectedExtremes.mapIndexed { index, extreme ->
                    val label = if (extreme.isSummit) {
                        summitNumber += 1
                        "Cima $summitNumber"
                    } else {
                        valleyNumber += 1
                        "Valle $valleyNumber"
                    }
                    RouteMarker(
                        id = AUTO_MARKER_ID_BASE + index,
                        name = label,
                        distanceKm = extreme.point.distanceKm,
                        altitudeMeters = extreme.point.altitudeMeters,
                        isAutoDetected = true,
                    )
                }
            }
    }

    /**
     * Pairs a profile point with whether it was confirmed as a peak or a trough.
     */
    private data class DetectedExtreme(
        val point: ElevationPoint,
        val isSummit: Boolean,
    )
}
