/*
 * Converts ride-state broadcasts into a RideUiState and replaces the whole Compose state value on
 * each matching broadcast.
 */
package app.telrovia.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import app.telrovia.RideService

internal class RideStateReceiver(private val rideState: MutableState<RideUiState>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action leaves the state unchanged.
        if (intent == null || intent.action != RideService.ACTION_RIDE_STATE) return
        // -1 marks a missing extra; any negative value becomes null below, while 0 is kept.
        val distanceKm = intent.getFloatExtra("distance_km", -1f)
        val accuracyMeters = intent.getFloatExtra("accuracy_meters", -1f)
        rideState.value = RideUiState(
            isActive = intent.getBooleanExtra("active", false),
            distanceKm = distanceKm.takeIf { it >= 0f },
            accuracyMeters = accuracyMeters.takeIf { it >= 0f },
            isOffRoute = intent.getBooleanExtra("off_route", false),
            error = intent.getStringExtra("error")
        )
    }
}
