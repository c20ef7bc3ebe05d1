/*
 * Holds a route's elevation profile, coordinates and markers, and answers distance-based questions
 * about the profile. Lookups binary-search points that must be sorted by ascending distanceKm.
 * altitudeAt interpolates between neighbouring points, and gradeAt takes the slope of the
 * surrounding segment. profileBetween slices chartProfile and down-samples it to maxPoints, while
 * rawProfileBetween slices the full profile.
 */
package app.telrovia.data

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

data class RouteData(
    val name: String,
    val distanceKm: Float,
    val totalAscentMeters: Int,
    val profile: List<ElevationPoint>,
    val coordinates: List<RouteCoordinate>,
    val markers: List<RouteMarker>,
) {
    // Reduced copy of the profile used for charting, keeping the lowest and
    // highest point of every 100 m interval.
    private val chartProfile = reduceByDistance(
        points = profile,
        intervalKm = 0.1f,
    )
    val minimumAltitudeMeters = profile.minOf { it.altitudeMeters }
    val maximumAltitudeMeters = profile.maxOf { it.altitudeMeters }

    init {
        require(distanceKm > 0f)
        require(profile.size >= 2)
    }

    /**
     * Interpolates between the last point before the distance and the first at or after it. For
     * example, with points (1.0 km, 100 m) and (1.2 km, 120 m), a query at 1.1 km gives fraction
     * 0.5 and returns 110.
     */
    fun altitudeAt(distanceKm: Float): Int {
        val clamped = distanceKm.coerceIn(0f, this.distanceKm)
        val upper = lowerBound(profile, clamped)
        if (upper <= 0) return profile.first().altitudeMeters
        if (upper >= profile.size) return profile.last().altitudeMeters
        val lower = profile[upper - 1]
        val higher = profile[upper]
        val span = (higher.distanceKm - lower.distanceKm).coerceAtLeast(0.001f)
        val fraction = (clamped - lower.distanceKm) / span
        val altitude = lower.altitudeMeters + fraction * (higher.altitudeMeters - lower.altitudeMeters)
        return altitude.roundToInt()
    }

    fun gradeAt(distanceKm: Float): Float {
        val clamped = distanceKm.coerceIn(0f, this.distanceKm)
        // At a point's exact distance, upperBound picks the next point, so the grade is taken from
        // the segment that starts there. At the route end the index is clamped, so the last
        // segment is used.
        val upper = upperBound(profile, clamped).coerceAtMost(profile.lastIndex)
        val lower = (upper - 1).coerceAtLeast(0)
        val lowerPoint = profile[lower]
        val upperPoint = profile[upper]
        // The 1 m floor on the span avoids dividing by zero when two points share a distance.
        val span = (upperPoint.distanceKm - lowerPoint.distanceKm).coerceAtLeast(0.001f)
        val rise = upperPoint.altitudeMeters - lowerPoint.altitudeMeters
        // Grade in percent: metres of rise per (km * 1000) metres, times 100.
        return rise / (span * 10f)
    }

    fun profileBetween(
        startDistanceKm: Float,
        endDistanceKm: Float,
        maxPoints: Int = 1_600,
    ): List<ElevationPoint> {
        val start = startDistanceKm.coerceIn(0f, distanceKm)
        val end = endDistanceKm.coerceIn(start, distanceKm)
        // Stepping back one point includes the last point before start, so the slice reaches past
        // both ends of the range.
        val first = (lowerBound(chartProfile, start) - 1).coerceAtLeast(0)
        val last = upperBound(chartProfile, end).coerceAtMost(chartProfile.lastIndex)
        val source = chartProfile.subList(first, last + 1)
        if (source.size <= maxPoints) return source

        // Keep the lowest and highest point of each bucket so that peaks and
        // dips survive the down-sampling.
        val extremeBuckets = (maxPoints - 2) / 2
        // Each bucket contributes at most two points, leaving two slots for the endpoints. For
        // example, with 3000 points and maxPoints 1600 there are 799 buckets and a stride of
        // ceil(2998 / 799) = 4. That gives 750 buckets and at most 1502 points.
        val stride = ceil((source.size - 2).toDouble() / extremeBuckets).toInt()
        val sampled = ArrayList<ElevationPoint>(maxPoints)
        sampled += source.first()
        for (bucketStart in 1 until source.lastIndex step stride) {
            // bucketEnd is exclusive and never passes lastIndex, so the final point is left to the
            // explicit append below.
            val bucketEnd = (bucketStart + stride).coerceAtMost(source.lastIndex)
            val lowest = (bucketStart until bucketEnd).minBy { source[it].altitudeMeters }
            val highest = (bucketStart until bucketEnd).maxBy { source[it].altitudeMeters }
            // Sorting keeps the kept points in distance order, and distinct avoids adding the same
            // point twice when it is both lowest and highest.
            listOf(lowest, highest).distinct().sorted().forEach { index ->
                sampled += source[index]
            }
        }
        sampled += source.last()
        return sampled
    }

    fun rawProfileBetween(
        startDistanceKm: Float,
        endDistanceKm: Float,
    ): List<ElevationPoint> {
        val start = startDistanceKm.coerceIn(0f, distanceKm)
        val end = endDistanceKm.coerceIn(start, distanceKm)
        val first = (lowerBound(profile, start) - 1).coerceAtLeast(0)
        val last = upperBound(profile, end).coerceAtMost(profile.lastIndex)
        return profile.subList(first, last + 1)
    }

    private fun reduceByDistance(
        points: List<ElevationPoint>,
        intervalKm: Float,
    ): List<ElevationPoint> {
        // Lists of fewer than three points are returned unchanged.
        if (points.size < 3) return points
        val reduced = ArrayList<ElevationPoint>()
        var index = 0
        while (index < points.size) {
            // A bucket is found from floor(distance / interval), so with 0.1 km, distances 0.03
            // and 0.07 share bucket 0 while 0.12 falls in bucket 1.
            val bucket = floor(points[index].distanceKm / intervalKm).toInt()
            var end = index + 1
            while (
                end < points.size &&
                floor(points[end].distanceKm / intervalKm).toInt() == bucket
            ) {
                end += 1
            }
            // Each run of consecutive same-bucket points keeps only its lowest and highest
            // altitude point.
            val lowest = (index until end).minBy { points[it].altitudeMeters }
            val highest = (index until end).maxBy { points[it].altitudeMeters }
            listOf(lowest, highest).distinct().sorted().forEach { reduced += points[it] }
            index = end
        }
        return reduced
    }

    /**
     * Finds the first index whose distance is at least the target, or the list size if there is
     * none.
     */
    private fun lowerBound(points: List<ElevationPoint>, distanceKm: Float): Int {
        var low = 0
        var high = points.size
        while (low < high) {
            val middle = (low + high) / 2
            if (points[middle].distanceKm < distanceKm) low = middle + 1 else high = middle
        }
        return low
    }

    /**
     * Finds the first index whose distance is strictly greater than the target, or the list size
     * if there is none.
     */
    private fun upperBound(points: List<ElevationPoint>, distanceKm: Float): Int {
        var low = 0
        var high = points.size
        while (low < high) {
            val middle = (low + high) / 2
            if (points[middle].distanceKm <= distanceKm) low = middle + 1 else high = middle
        }
        return low
    }
}
