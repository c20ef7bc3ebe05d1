/*
 * Holds ride screen state that the companion factory builds from a ride session snapshot.
 */
package app.telrovia.ui

import app.telrovia.data.RideSessionSnapshot

data class RideUiState(
    val isActive: Boolean = false,
    val distanceKm: Float? = null,
    val accuracyMeters: Float? = null,
    val isOffRoute: Boolean = false,
    val error: String? = null,
) {
    companion object {
        /**
         * Copies the four tracking fields from the snapshot, but leaves error at its default of
         * null.
         */
        fun from(snapshot: RideSessionSnapshot) = RideUiState(
            isActive = snapshot.isActive,
            distanceKm = snapshot.distanceKm,
            accuracyMeters = snapshot.accuracyMeters,
            isOffRoute = snapshot.isOffRoute,
        )
    }
}
