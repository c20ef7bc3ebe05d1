/*
 * Immutable ride session state with optional route and measurement fields.
 */
package app.telrovia.data

import android.net.Uri

data class RideSessionSnapshot(
  val isActive: Boolean,
  val routeUri: Uri?,
  val routeName: String?,
  val distanceKm: Float?,
  val accuracyMeters: Float?,
  val isOffRoute: Boolean,
)
