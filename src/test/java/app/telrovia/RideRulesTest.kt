package app.telrovia

import android.net.Uri
import app.telrovia.data.RideSessionSnapshot
import app.telrovia.data.RideSessionStore
import app.telrovia.data.RouteCoordinate
import app.telrovia.data.RouteMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RideRulesTest {
    private fun route(vararg points: Triple<Double, Double, Float>) = RouteMatcher(points.map { (lat, lon, km) -> RouteCoordinate(lat, lon, km) })

    @Test
    fun matcherRejectsBadFixesSearchesNearTheLastMatchAndReacquiresAtMostEvery5s() {
        // Out and back: north along lon 0, east, then south along lon 0.01 (1.1 km apart).
        val matcher = route(Triple(0.0, 0.0, 0f), Triple(0.02, 0.0, 2.224f), Triple(0.02, 0.01, 3.336f), Triple(0.0, 0.01, 5.56f))
        listOf(Triple(Double.NaN, 0.0, 5f), Triple(91.0, 0.0, 5f), Triple(0.0, 181.0, 5f), Triple(0.0, 0.0, Float.NaN), Triple(0.0, 0.0, 101f))
            .forEach { (lat, lon, accuracy) -> assertNull(matcher.match(lat, lon, accuracy, 0)) }
        // Distance along the route for each fix (latitude, longitude, time).
        listOf(
            Triple(0.001, 0.0, 0L) to 0.111f,
            Triple(0.002, 0.009, 1_000L) to 0.222f,
            Triple(0.002, 0.009, 5_000L) to 5.338f,
            Triple(0.003, 0.0, 6_000L) to 5.226f,
            Triple(0.003, 0.0, 10_000L) to 0.334f,
        ).forEach { (fix, km) -> assertEquals(km, matcher.match(fix.first, fix.second, 5f, fix.third)!!.distanceKm, 0.01f) }
    }

    @Test
    fun offRouteAfterThreeFarFixesInARowAndBackAfterTwoNearOnes() {
        val matcher = route(Triple(0.0, 0.0, 0f), Triple(0.0, 0.1, 11.12f))
        // 0.01° is 1.1 km off the route, 0.0081° is 900 m (resets both counts).
        listOf(0.01 to false, 0.01 to false, 0.0081 to false, 0.01 to false, 0.01 to false, 0.01 to true, 0.0 to true, 0.0 to false)
            .forEachIndexed { i, (lat, off) -> assertEquals("fix $i", off, matcher.match(lat, 0.05, 5f, i * 1_000L)!!.isOffRoute) }
    }

    @Test
    fun sessionBeginResetsTheLastRideAndEndClearsIt() {
        val store = RideSessionStore(RuntimeEnvironment.getApplication())
        val uri = Uri.parse("content://routes/a.gpx")
        store.begin(uri, "A")
        store.updateMatch(2f, 8f, true)
        store.begin(uri, "B")
        assertEquals(RideSessionSnapshot(true, uri, "B", null, null, false), store.read())
        store.updateMatch(0f, 8f, true)
        assertEquals(RideSessionSnapshot(true, uri, "B", 0f, 8f, true), store.read())
        store.updateMatch(null, null, false)
        assertEquals(RideSessionSnapshot(true, uri, "B", null, null, false), store.read())
        store.end()
        assertEquals(RideSessionSnapshot(false, null, null, null, null, false), store.read())
    }

    @Test
    fun serviceEndsTheSessionWhenTheRouteCannotBeRead() {
        val app = RuntimeEnvironment.getApplication()
        RideSessionStore(app).begin(Uri.parse("content://missing/a.gpx"), "A")
        val service = shadowOf(Robolectric.buildService(RideService::class.java).create().startCommand(0, 1).get())
        repeat(250) { if (!service.isStoppedBySelf) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
        assertFalse(RideSessionStore(app).read().isActive)
        assertNotNull(shadowOf(app).broadcastIntents.single().getStringExtra("error"))
    }
}
