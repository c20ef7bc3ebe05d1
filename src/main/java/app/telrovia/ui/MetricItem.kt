/*
 * Bundles one metric's label, value text, detail text and accent color.
 */
package app.telrovia.ui

import androidx.compose.ui.graphics.Color

internal data class MetricItem(
    val label: String,
    val value: String,
    val detail: String,
    val accent: Color,
)
