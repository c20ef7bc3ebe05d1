/*
 * Holds display preferences as one immutable value, defaulting to metric units, all overlays shown
 * and a 1.5 percent grade threshold.
 */
package app.telrovia.ui

data class DisplaySettings(
    val useImperialUnits: Boolean = false,
    val showRouteMarkers: Boolean = true,
    val showAltitude: Boolean = true,
    val showGrade: Boolean = true,
    val showClimbRemaining: Boolean = true,
    val gradeThresholdPercent: Float = 1.5f,
)
