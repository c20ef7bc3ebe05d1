/*
 * Holds a visible distance span as start and end kilometres.
 */
package app.telrovia.ui

internal data class ProfileViewport(
    val startKm: Float,
    val endKm: Float,
)
