/*
 * Tests that the marker store keeps edits for each route URI and that the recent-routes list stays
 * ordered and bounded.
 */
package app.telrovia.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = getApplicationContext<Context>()

    @Test
    fun markerStoreKeepsEditsOverTheRoute() {
        val uri = Uri.parse("content://docs/ruta.gpx")
        val wp = (1..3).map { RouteMarker(it, "W$it", it * 0.5f, 100) }
        val route = RouteData("r", 2f, 50, listOf(ElevationPoint(0f, 100), ElevationPoint(2f, 150)), emptyList(), wp)
        val store = RouteMarkerStore(context)
        // With nothing saved, restore returns the route's own waypoints.
        assertEquals(wp, store.restore(uri, route))
        val auto = RouteMarker(7, "Cima 1", 1f, 0, isAutoDetected = true)
        val user = RouteMarker(8, "Mío", 5f, 0, isUserCreated = true)
        store.save(uri, route, listOf(wp[0].copy(name = "Fuente", distanceKm = 9f), wp[2], user, auto))
        // Edited names survive, but waypoints keep the route's distances, and the dropped one
        // stays dropped. Added markers get the profile altitude at their distance: 125 at 1 km,
        // and the user marker at 5 km clamps to the 2 km end at 150.
        val expected = listOf(wp[0].copy(name = "Fuente"), wp[2], auto.copy(altitudeMeters = 125), user.copy(distanceKm = 2f, altitudeMeters = 150))
        assertEquals(expected, store.restore(uri, route))
        store.save(uri, route, expected)
        assertEquals(expected, store.restore(uri, route))
        context.getSharedPreferences("route_markers", 0).edit().putString("$uri", "{}").commit()
        // Saved data without the expected fields makes restore throw.
        assertThrows(IllegalArgumentException::class.java) { store.restore(uri, route) }
    }

    @Test
    fun recentRoutesKeepTenNewestFirst() {
        val store = RecentRouteStore(context)
        (1..12).forEach { store.add(Uri.parse("content://docs/$it"), "R$it") }
        store.add(Uri.parse("content://docs/5"), "Otra")
        // Re-adding URI 5 moves it to the front under its new name; the list holds ten, so R1 and
        // R2 fall off.
        assertEquals(listOf("Otra") + (12 downTo 6).map { "R$it" } + listOf("R4", "R3"), store.load().map { it.displayName })
        store.clear()
        assertEquals(emptyList<RecentRoute>(), store.load())
    }
}
