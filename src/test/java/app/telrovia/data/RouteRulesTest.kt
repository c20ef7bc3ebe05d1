/*
 * Tests GPX parsing, lookups on route profiles and peak and valley detection, all on small
 * hand-built routes.
 */
package app.telrovia.data

import app.telrovia.gpx
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private fun parse(doc: String) = GpxRouteParser.parse(doc.byteInputStream(), "f")
    private fun p(lon: Double, ele: Int?, lat: Double = 0.0) = Triple(lat, lon, ele)
    private fun route(vararg pts: Pair<Float, Int>) =
        RouteData("r", pts.last().first, 0, pts.map { ElevationPoint(it.first, it.second) }, emptyList(), emptyList())

    @Test
    fun parserPrefersTrackFillsElevationsCountsRisesAndPlacesWaypoints() {
        val rte = """<rte><rtept lat="1" lon="1"><ele>5</ele></rtept><rtept lat="1" lon="2"><ele>9</ele></rtept></rte>"""
        val wpts = """<wpt lat="0.0005" lon="0.003"><name> </name></wpt><wpt lat="0.0003" lon="0.0068"><ele>300</ele><name>Fuente</name></wpt>"""
        // Missing elevations: the first takes the first known value, 100. The one at 0.002 lies a
        // quarter of the way from 100 at 0.001 to 120 at 0.005, so it gets 105. The last repeats
        // 115. Ascent counts only rises, so it is 20. Distance is about 0.667 km east along the
        // equator plus 0.111 km north.
        val r = parse(gpx(p(0.0, null), p(0.001, 100), p(0.002, null), p(0.005, 120), p(0.006, 115), p(0.006, null, lat = 0.001), waypoints = wpts + rte))
        assertEquals(listOf(100, 100, 105, 120, 115, 115), r.profile.map { it.altitudeMeters })
        assertEquals(20, r.totalAscentMeters)
        assertEquals(0.778f, r.distanceKm, 0.001f)
        assertEquals(listOf(1 to "Punto de ruta 1", 2 to "Fuente"), r.markers.map { it.id to it.name })
        assertArrayEquals(floatArrayOf(0.3336f, 0.7005f), r.markers.map { it.distanceKm }.toFloatArray(), 0.001f)
        // A waypoint without ele takes the profile altitude at its place (110); one with ele keeps
        // it (300).
        assertEquals(listOf(110, 300), r.markers.map { it.altitudeMeters })
        // With no track points, the route's own points make the profile.
        assertEquals(listOf(5, 9), parse(gpx(waypoints = rte)).profile.map { it.altitudeMeters })
    }

    @Test
    fun parserRejectsUnusableDocuments() {
        mapOf(
            gpx(p(0.0, 1)) to "al menos dos puntos",
            gpx(p(0.0, 1), p(0.001, null)) to "elevación",
            gpx(p(0.0, 1, lat = 91.0), p(0.001, 1)) to "latitud",
            gpx(p(181.0, 1), p(0.001, 1)) to "longitud",
            gpx(p(0.0, 1), p(0.0, 2)) to "ninguna distancia",
        ).forEach { (doc, text) ->
            assertTrue(text, assertThrows(IllegalArgumentException::class.java) { parse(doc) }.message!!.contains(text))
        }
    }

    @Test
    fun routeDataInterpolatesClampsPicksTheFollowingGradeAndKeepsExtremes() {
        val r = route(0f to 100, 1f to 100, 1.5f to 150, 2f to 150)
        // 1.2 km lies 0.2 of 0.5 km between 100 and 150, giving 120; distances outside 0 to 2
        // clamp to the end altitudes.
        assertEquals(listOf(120, 100, 150), listOf(1.2f, -1f, 9f).map(r::altitudeAt))
        // The grade is the one of the segment after the point: 50 m over 0.5 km is 10 percent from
        // 1 km, and it is flat from 1.5 km.
        assertEquals(listOf(10f, 0f), listOf(1f, 1.5f).map(r::gradeAt))
        // The result runs from the point at or before the start to the point at or after the end.
        assertEquals(listOf(1f, 1.5f, 2f), r.profileBetween(1.2f, 1.7f).map { it.distanceKm })
        // 100 points 0.2 km apart alternate 0 and 10 m, with a 900 m spike at index 40 and a -50 m
        // dip at index 70 that downsampling must keep.
        val z = route(*Array(100) { it * 0.2f to if (it == 40) 900 else if (it == 70) -50 else it % 2 * 10 })
        val s = z.profileBetween(0f, 99f, maxPoints = 10)
        assertTrue(s.size <= 10)
        assertEquals(listOf(z.profile.first(), z.profile.last()), listOf(s.first(), s.last()))
        assertTrue(s.containsAll(listOf(z.profile[40], z.profile[70])))
    }

    @Test
    fun detectorLabelsProminentTurnsAwayFromTheEnds() {
        val m = MajorPointDetector.detect(
            route(0f to 150, 0.1f to 100, 0.4f to 200, 0.8f to 160, 1f to 200, 1.2f to 170, 1.6f to 250, 2f to 100, 2.1f to 150)
        )
        // The dips at 0.1 and 2.0 km, close to the ends, and the shallow one at 1.2 km get no
        // label.
        assertEquals(
            "1000000000 Cima 1 0.4 200,1000000001 Valle 1 0.8 160,1000000002 Cima 2 1.6 250",
            m.joinToString(",") { "${it.id} ${it.name} ${it.distanceKm} ${it.altitudeMeters}" },
        )
        assertTrue(m.all { it.isAutoDetected })
    }
}
