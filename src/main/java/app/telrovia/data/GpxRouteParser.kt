/*
 * Reads a GPX document with a streaming pull parser and turns it into a RouteData with total
 * length, elevation profile, total ascent, coordinates and numbered markers. In parse, a point is
 * created when its opening tag is seen. It then collects the ele and name values that follow, and
 * finishPoint files it into the track, route or waypoint list when its closing tag arrives. Only
 * one point is open at a time. After parsing, distances come from the haversine formula in
 * distanceMeters, and missing elevations are interpolated along the route. Waypoints are then
 * placed on the route by projecting them onto its nearest segment. Any invalid input fails with
 * IllegalArgumentException.
 */
package app.telrovia.data

import android.util.Xml
import java.io.InputStream
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.xmlpull.v1.XmlPullParser

object GpxRouteParser {
    /**
     * These caps are checked while points are being collected in finishPoint, so an oversized file
     * stops early instead of building the whole list first.
     */
    private const val maxRoutePoints = 250_000
    private const val maxWaypoints = 500
    private const val earthRadiusMeters = 6_371_000.0

    /**
     * fallbackName is used only when no non-blank name appears outside a point. Bad coordinates,
     * fewer than two usable points, zero length, fewer than two elevations or exceeding a cap all
     * throw.
     */
    fun parse(input: InputStream, fallbackName: String = "Ruta GPX importada"): RouteData {
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
            setInput(input, null)
        }
        val track = mutableListOf<RawPoint>()
        val route = mutableListOf<RawPoint>()
        val waypoints = mutableListOf<RawPoint>()
        // This is the point whose child elements are being read. A name found while it is null
        // becomes the route name, and a later non-blank one replaces an earlier one.
        var activePoint: RawPoint? = null
        var xmlRouteName: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when {
                // Tag names are lowercased so that, for example, TRKPT and trkpt are handled
                // alike.
                event == XmlPullParser.START_TAG -> when (parser.name.lowercase(Locale.ROOT)) {
                    "trkpt", "rtept", "wpt" -> activePoint = parsePoint(parser)
                    "ele" -> activePoint?.elevationMeters = parser.nextText().trim().toDoubleOrNull()?.takeIf { it.isFinite() }
                    "name" -> {
                        val value = parser.nextText().trim()
                        if (activePoint != null) activePoint.name = value
                        else if (value.isNotBlank()) xmlRouteName = value
                    }
                }
                event == XmlPullParser.END_TAG -> when (parser.name.lowercase(Locale.ROOT)) {
                    "trkpt" -> { activePoint.finishPoint(track, maxRoutePoints); activePoint = null }
                    "rtept" -> { activePoint.finishPoint(route, maxRoutePoints); activePoint = null }
                    "wpt" -> { activePoint.finishPoint(waypoints, maxWaypoints); activePoint = null }
                }
            }
            event = parser.next()
        }
        // Track points win. Route points are used only when no track point was read, and waypoints
        // never form the line.
        val points = track.ifEmpty { route }
        require(points.size >= 2) { "El GPX debe incluir al menos dos puntos de ruta o de recorrido." }
        require(points.size <= maxRoutePoints) { "El GPX contiene demasiados puntos (máximo: $maxRoutePoints)." }
        require(waypoints.size <= maxWaypoints) { "El GPX contiene demasiados puntos de referencia (máximo: $maxWaypoints)." }

        // cumulativeMeters[i] is the distance along the line from the first point to point i, and
        // index 0 stays 0. Three points 100 m apart give 0, 100 and 200.
        val cumulativeMeters = DoubleArray(points.size)
        for (index in 1 until points.size) {
            cumulativeMeters[index] = cumulativeMeters[index - 1] + distanceMeters(points[index - 1], points[index])
        }
        val totalKm = (cumulativeMeters.last() / 1_000.0).toFloat()
        // This fails when, for example, every point has identical coordinates.
        require(totalKm > 0f) { "Los puntos del GPX no cubren ninguna distancia." }
        val elevations = fillMissingElevations(points, cumulativeMeters)
        val rawProfile = points.indices.map { index ->
            ElevationPoint(
                distanceKm = (cumulativeMeters[index] / 1_000.0).toFloat(),
                altitudeMeters = elevations[index].roundToInt()
            )
        }
        // Cumulative distances never decrease, so collapsing equal neighbours leaves the profile
        // distances strictly increasing, which altitudeAt relies on.
        val profile = buildList<ElevationPoint> {
            rawProfile.forEach { point ->
                // Si dos puntos caen en la misma distancia, se conserva el último.
                if (lastOrNull()?.distanceKm == point.distanceKm) set(lastIndex, point) else add(point)
            }
        }
        // Converting to Float can merge very close distances, so the profile can end up shorter
        // than the point list.
        require(profile.size >= 2) { "Los puntos del GPX no cubren ninguna distancia." }
        // Only climbs count. Altitudes 100, 120, 110 and 130 give 20 + 0 + 20 = 40 m.
        val ascentMeters = profile.zipWithNext().sumOf { (from, to) ->
            max(0, to.altitudeMeters - from.altitudeMeters).toLong()
        }.toInt()

        val routeCoords = points.indices.map { index ->
            RouteCoordinate(
                points[index].latitude,
                points[index].longitude,
                (cumulativeMeters[index] / 1_000.0).toFloat()
            )
        }
        // Markers are numbered from 1 in file order, and each marker's distance is clamped to the
        // route length.
        val markers = waypoints.mapIndexed { visualIndex, point ->
            val markerNumber = visualIndex + 1
            val distanceKm = closestRouteDistanceKm(point, points, cumulativeMeters)
                .coerceIn(0.0, cumulativeMeters.last() / 1_000.0)
                .toFloat()
            RouteMarker(
                id = markerNumber,
                name = point.name?.takeIf { it.isNotBlank() } ?: "Punto de ruta $markerNumber",
                distanceKm = distanceKm,
                altitudeMeters = point.elevationMeters?.roundToInt() ?: altitudeAt(profile, distanceKm)
            )
        }
        return RouteData(
            name = xmlRouteName?.takeIf { it.isNotBlank() } ?: fallbackName,
            distanceKm = totalKm,
            totalAscentMeters = ascentMeters,
            profile = profile,
            coordinates = routeCoords,
            markers = markers
        )
    }

    /**
     * Elevation and name are mutable because they arrive in child elements after the point has
     * been created from its attributes.
     */
    private data class RawPoint(
        val latitude: Double,
        val longitude: Double,
        var elevationMeters: Double? = null,
        var name: String? = null
    )

    private fun parsePoint(parser: XmlPullParser): RawPoint {
        /**
         * A missing, unparseable, non-finite or out-of-range attribute aborts the whole parse.
         */
        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()?.takeIf { it.isFinite() && it in -90.0..90.0 }
            ?: throw IllegalArgumentException("El GPX contiene un punto con latitud no válida.")
        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()?.takeIf { it.isFinite() && it in -180.0..180.0 }
            ?: throw IllegalArgumentException("El GPX contiene un punto con longitud no válida.")
        return RawPoint(lat, lon)
    }

    /**
     * A null receiver, meaning no point is open, is ignored. The check runs before adding, so a
     * list can hold at most maxCount points.
     */
    private fun RawPoint?.finishPoint(destination: MutableList<RawPoint>, maxCount: Int) {
        val point = this ?: return
        if (destination.size >= maxCount) throw IllegalArgumentException("El GPX contiene demasiados puntos (máximo: $maxCount).")
        destination.add(point)
    }

    private fun fillMissingElevations(
        points: List<RawPoint>,
        cumulativeMeters: DoubleArray
    ): DoubleArray {
        val knownIndices = points.indices.filter { points[it].elevationMeters != null }
        require(knownIndices.size >= 2) {
            "El GPX debe incluir datos de elevación para al menos dos puntos de la ruta."
        }
        val result = DoubleArray(points.size)
        var knownCursor = 0
        points.indices.forEach { index ->
            points[index].elevationMeters?.let { result[index] = it; return@forEach }
            // index only grows, so knownCursor only moves forward and the whole pass is linear.
            while (knownCursor < knownIndices.size && knownIndices[knownCursor] < index) knownCursor += 1
            val nextKnown = knownIndices.getOrNull(knownCursor)
            val previousKnown = knownIndices.getOrNull(knownCursor - 1)
            when {
                // Points before the first known elevation copy it, and points after the last known
                // one copy that. The non-null assertions hold because at least two known indices
                // exist.
                previousKnown == null -> result[index] = points[nextKnown!!].elevationMeters!!
                nextKnown == null -> result[index] = points[previousKnown].elevationMeters!!
                else -> {
                    val startMeters = cumulativeMeters[previousKnown]
                    val endMeters = cumulativeMeters[nextKnown]
                    // The fraction is measured by distance. With known elevations of 100 m at 0 m
                    // and 140 m at 200 m, a point at 50 m gets 100 + 0.25 × 40 = 110. If both
                    // known points sit at the same distance, their index positions are used
                    // instead.
                    val fraction = if (endMeters > startMeters) {
                        (cumulativeMeters[index] - startMeters) / (endMeters - startMeters)
                    } else {
                        (index - previousKnown).toDouble() / (nextKnown - previousKnown)
                    }
                    val start = points[previousKnown].elevationMeters!!
                    val end = points[nextKnown].elevationMeters!!
                    result[index] = start + fraction * (end - start)
                }
            }
        }
        return result
    }

    private fun closestRouteDistanceKm(
        waypoint: RawPoint,
        points: List<RawPoint>,
        cumulativeMeters: DoubleArray
    ): Double {
        // This uses a flat local projection centred on the waypoint, so the waypoint is the origin
        // and longitude differences shrink by cos(latitude).
        val lonScale = cos(Math.toRadians(waypoint.latitude))
        var bestDistanceSquared = Double.POSITIVE_INFINITY
        var bestDistanceMeters = 0.0
        for (index in 0 until points.lastIndex) {
            val start = points[index]
            val end = points[index + 1]
            val startX = earthRadiusMeters * Math.toRadians(start.longitude - waypoint.longitude) * lonScale
            val startY = earthRadiusMeters * Math.toRadians(start.latitude - waypoint.latitude)
            val endX = earthRadiusMeters * Math.toRadians(end.longitude - waypoint.longitude) * lonScale
            val endY = earthRadiusMeters * Math.toRadians(end.latitude - waypoint.latitude)
            val deltaX = endX - startX
            val deltaY = endY - startY
            val lengthSquared = deltaX * deltaX + deltaY * deltaY
            // This is the position of the perpendicular foot from the origin along the segment,
            // clamped to the segment's ends. A zero-length segment uses its start.
            val fraction = if (lengthSquared > 0.0)
                (-(startX * deltaX + startY * deltaY) / lengthSquared).coerceIn(0.0, 1.0) else 0.0
            val projectedX = startX + deltaX * fraction
            val projectedY = startY + deltaY * fraction
            val distanceSquared = projectedX * projectedX + projectedY * projectedY
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared
                // The along-route distance is interpolated with the same fraction. The strict
                // comparison keeps the earliest segment on ties.
                bestDistanceMeters = cumulativeMeters[index] + fraction * (cumulativeMeters[index + 1] - cumulativeMeters[index])
            }
        }
        return bestDistanceMeters / 1_000.0
    }

    private fun distanceMeters(start: RawPoint, end: RawPoint): Double {
        val latitudeDelta = Math.toRadians(end.latitude - start.latitude)
        val longitudeDelta = Math.toRadians(end.longitude - start.longitude)
        val startLatitude = Math.toRadians(start.latitude)
        val endLatitude = Math.toRadians(end.latitude)
        val a = sin(latitudeDelta / 2).pow(2) + cos(startLatitude) * cos(endLatitude) *
            sin(longitudeDelta / 2).pow(2)
        // The clamp keeps rounding error from pushing the value outside asin's domain, which would
        // give NaN.
        return earthRadiusMeters * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    private fun altitudeAt(profile: List<ElevationPoint>, distanceKm: Float): Int {
        // If the first point at or beyond the distance is index 0, or no such point exists, the
        // first profile altitude is returned.
        val after = profile.indexOfFirst { it.distanceKm >= distanceKm }.takeIf { it > 0 }
            ?: return profile.first().altitudeMeters
        val before = profile[after - 1]
        val next = profile[after]
        // The 0.001 km floor prevents division by zero.
        val span = (next.distanceKm - before.distanceKm).coerceAtLeast(0.001f)
        val fraction = (distanceKm - before.distanceKm) / span
        return (before.altitudeMeters + fraction * (next.altitudeMeters - before.altitudeMeters)).roundToInt()
    }

}
