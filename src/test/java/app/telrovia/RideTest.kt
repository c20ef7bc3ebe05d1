package app.telrovia

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.telrovia.data.RideSessionStore
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RideTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun rideFollowsGpsFixesUntilStopped() {
        val app = shadowOf(compose.activity.application)
        app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        val file = File.createTempFile("ride", ".gpx").apply { deleteOnExit(); writeText(gpx(Triple(40.0, -3.0, 600), Triple(40.05, -3.0, 700), Triple(40.1, -3.0, 650))) }
        compose.importGpx(file)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Punto seleccionado", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Iniciar recorrido").performScrollTo().performClick()
        compose.waitForIdle()
        val service = Robolectric.buildService(RideService::class.java, app.nextStartedService).create().startCommand(0, 1)
        val gps = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); gps.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        listOf(Triple(40.03, 12f, "3.3 km" to "7.8 km"), Triple(40.06, 6f, "6.7 km" to "4.4 km")).forEachIndexed { i, (lat, accuracy, metrics) ->
            gps.simulateLocation(Location(GPS_PROVIDER).apply { latitude = lat; longitude = -3.0; this.accuracy = accuracy; time = 60_000L * i; elapsedRealtimeNanos = time * 1_000_000 })
            compose.waitForIdle()
            listOf(metrics.first, metrics.second, "± ${accuracy.toInt()} m").forEach { compose.onNodeWithText(it).assertExists() }
        }
        compose.onNodeWithText("Detener recorrido").performScrollTo().performClick()
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        assertFalse(RideSessionStore(compose.activity).read().isActive)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(gps.getLocationUpdateListeners().isEmpty())
        compose.onNodeWithText("Iniciar recorrido").performScrollTo().assertIsDisplayed()
    }
}
