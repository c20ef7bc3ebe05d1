package app.telrovia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.telrovia.data.ElevationPoint
import app.telrovia.data.RouteData
import app.telrovia.data.RouteMarker
import kotlin.math.abs

/**
 * Draws the route's elevation profile for a horizontal window (the viewport) and handles gestures.
 * Pinch and drag change that window, a single tap picks a distance, and a double tap cycles preset
 * windows. Tap and double-tap results go out through the callbacks. The selection and the current
 * position come back only as parameters, so the chart keeps no copy of either.
 */
@Composable
fun AltitudeProfileChart(
    modifier: Modifier = Modifier,
    route: RouteData,
    currentDistanceKm: Float?,
    imperial: Boolean,
    textScale: Float = 1f,
    gradeThresholdPercent: Float,
    markers: List<RouteMarker>,
    showMarkers: Boolean,
    showPointLabels: Boolean = true,
    showSelectedPoint: Boolean = true,
    selectedDistanceKm: Float,
    onVisibleRangeChange: (RouteWindow) -> Unit,
    onSelectedDistanceChange: (Float) -> Unit,
) {
    // Keyed on route, so a new route resets the window to the full route. All gesture changes go
    // through updateViewport.
    var viewport by remember(route) { mutableStateOf(ProfileViewport(0f, route.distanceKm)) }
    // Counts 0..3 to choose the next double-tap window: radius 5, 10 or 20 km, then the full
    // route. It also resets on a new route.
    var doubleTapPreset by remember(route) { mutableStateOf(0) }
    // The pointerInput blocks restart only when route changes. These updated-state holders let
    // their long-lived coroutines read the latest selection, current position and callbacks
    // instead of the values captured at the first composition.
    val selectedDistanceState = rememberUpdatedState(selectedDistanceKm)
    val currentDistanceState = rememberUpdatedState(currentDistanceKm)
    val onVisibleRangeState = rememberUpdatedState(onVisibleRangeChange)
    val onSelectedDistanceState = rememberUpdatedState(onSelectedDistanceChange)

    // Gesture changes are reported to the caller here, keeping its visible range in step. The
    // initial full-route window and resets caused by a new route are not reported.
    fun updateViewport(next: ProfileViewport) {
        viewport = next
        onVisibleRangeState.value(RouteWindow(next.startKm, next.endKm))
    }

    // The padding is 5% of the altitude range, with the range floored at 1. A flat route therefore
    // still gets maxY - minY = 0.1 and yForAltitude never divides by zero. Example: a route from
    // 400 to 600 m gives padding 10, minY 390 and maxY 610.
    val padding = (route.maximumAltitudeMeters - route.minimumAltitudeMeters)
        .coerceAtLeast(1) * 0.05f
    val minY = route.minimumAltitudeMeters - padding
    val maxY = route.maximumAltitudeMeters + padding
    val current = currentDistanceKm
    // These are evaluated only when a current distance exists. The description below and the
    // current-point drawing both require all three to be non-null.
    val currentAltitude = current?.let { route.altitudeAt(it) }
    val currentGrade = current?.let { route.gradeAt(it) }
    val selectedAltitude = route.altitudeAt(selectedDistanceKm)
    val selectedGrade = route.gradeAt(selectedDistanceKm)
    val currentDescription = if (current != null && currentAltitude != null && currentGrade != null) {
        "Punto actual ${formatDistance(current, imperial)}, ${formatAltitude(currentAltitude, imperial)}, ${formatGrade(currentGrade)}."
    } else {
        "Vista previa de la ruta. "
    }
    // Rebuilt on every recomposition, so screen readers hear the current point, the selected point
    // and how to use the gestures.
    val chartDescription = "Gráfico de elevación. $currentDescription" +
        " Punto seleccionado: ${formatDistance(selectedDistanceKm, imperial)}, ${formatAltitude(selectedAltitude, imperial)}, ${formatGrade(selectedGrade)}. " +
        "Toca para inspeccionar; toca dos veces para alternar entre vistas de 5, 10 y 20 km o la ruta completa."

    Canvas(
        modifier = modifier
            .semantics(mergeDescendants = false) { contentDescription = chartDescription }
            .pointerInput(route) {
                // The rotation argument is ignored. Each event rescales the window around the
                // pinch centroid and then shifts it by the horizontal pan.
                detectTransformGestures(panZoomLock = true) { centroid, pan, zoom, _ ->
                    val oldSpan = viewport.endKm - viewport.startKm
                    // The lower bound is the smaller of 0.05 km and the route length. This keeps
                    // coerceIn valid on routes shorter than 0.05 km.
                    val minimumSpan = minOf(0.05f, route.distanceKm)
                    // Zoom above 1 shrinks the span. Example: a 10 km span with zoom 2 becomes 5
                    // km. Zoom is floored at 0.01 before dividing, and the result stays within the
                    // minimum span and the whole route.
                    val newSpan = (oldSpan / zoom.coerceAtLeast(0.01f))
                        .coerceIn(minimumSpan, route.distanceKm)
                    // The distance under the centroid stays under it after zooming. Example:
                    // window 0–10 km, centroid at mid-width, zoom 2 gives focusKm 5 and newSpan 5,
                    // so the new start is 5 - 2.5 = 2.5 and the window is 2.5–7.5.
                    val focusFraction = (centroid.x / size.width.toFloat()).coerceIn(0f, 1f)
                    val focusKm = viewport.startKm + oldSpan * focusFraction
                    // The pan is converted to km using the new span. Dragging right (positive
                    // pan.x) is subtracted, so it reveals earlier distances.
                    val horizontalPan = pan.x / size.width.toFloat() * newSpan
                    // Clamping the start to [0, distance - span] keeps the window inside the
                    // route. The end is built as start + span, so the clamp never changes the
                    // span.
                    val newStart = (focusKm - newSpan * focusFraction - horizontalPan)
                        .coerceIn(0f, route.distanceKm - newSpan)
                    // Arguments are (start, end), and the end is computed as span plus start.
                    updateViewport(ProfileViewport(newStart, newSpan + newStart))
                }
            }
            .pointerInput(route) {
                // A tap maps its x position linearly onto the visible window. Example: a tap at
                // 25% width over 2.5–7.5 km reports 3.75 km.
                detectTapGestures(
                    onTap = { tap ->
                        val span = viewport.endKm - viewport.startKm
                        val fraction = (tap.x / size.width.toFloat()).coerceIn(0f, 1f)
                        onSelectedDistanceState.value((viewport.startKm + span * fraction).coerceIn(0f, route.distanceKm))
                    },
                    onDoubleTap = {
                        val center = currentDistanceState.value ?: selectedDistanceState.value
                        val next = when (doubleTapPreset) {
                            // viewportAround clamps each side on its own, so near either end of
                            // the route the window is shorter. Example: center 2 km with radius 5
                            // gives 0–7 km.
                            0 -> viewportAround(route.distanceKm, center, 5f)
                            1 -> viewportAround(route.distanceKm, center, 10f)
                            2 -> viewportAround(route.distanceKm, center, 20f)
                            else -> ProfileViewport(0f, route.distanceKm)
                        }
                        updateViewport(next)
                        doubleTapPreset = (doubleTapPreset + 1) % 4
                    },
                )
            },
    ) {
        // The plot uses the full width, a 12 dp top margin and 27 dp at the bottom for the
        // distance labels.
        val left = 0f
        val right = size.width
        val top = 12.dp.toPx()
        val bottom = size.height - 27.dp.toPx()
        val chartWidth = right - left
        val chartHeight = bottom - top
        // Reads the viewport state once, so every element in this draw pass uses the same window.
        val visible = viewport
        // The returned points are drawn in order as consecutive pairs. Each pair forms one
        // segment.
        val visibleProfile = route.profileBetween(visible.startKm, visible.endKm)

        // Maps linearly from the window start (x = 0) to the window end (x = chartWidth).
        // Distances outside the window fall off the canvas.
        fun xForDistance(distanceKm: Float): Float =
            (distanceKm - visible.startKm) / (visible.endKm - visible.startKm) * chartWidth

        // Inverted so higher altitude draws higher. minY lands on bottom and maxY on top.
        fun yForAltitude(altitudeM: Float): Float =
            bottom - ((altitudeM - minY) / (maxY - minY) * chartHeight)

        // lastIndex is one less than the point count. With fewer than two points nothing is drawn.
        repeat(visibleProfile.lastIndex) { index ->
            val start = visibleProfile[index]
            val end = visibleProfile[index + 1]
            // Each segment is filled as a quadrilateral down to the baseline and tinted by its own
            // grade. The translucent fill sits under the grid and the profile line drawn later.
            val segment = Path().apply {
                moveTo(xForDistance(start.distanceKm), yForAltitude(start.altitudeMeters.toFloat()))
                lineTo(xForDistance(end.distanceKm), yForAltitude(end.altitudeMeters.toFloat()))
                lineTo(xForDistance(end.distanceKm), bottom)
                lineTo(xForDistance(start.distanceKm), bottom)
                close()
            }
            drawPath(segment, color = segmentColor(start, end, gradeThresholdPercent).copy(alpha = 0.38f))
        }

        // Four gridlines sit at 0, 1/3, 2/3 and the full chart height. Each is labelled with its
        // padded altitude, truncated to Int. Example: minY 390 and maxY 610 give 390, 463, 536 and
        // 610.
        repeat(4) { index ->
            val fraction = index / 3f
            val y = bottom - fraction * chartHeight
            drawLine(chartGrid.copy(alpha = 0.35f), Offset(left, y), Offset(right, y), 1.dp.toPx())
            drawAxisLabel(
                label = formatAltitude((minY + fraction * (maxY - minY)).toInt(), imperial),
                x = left + 5.dp.toPx(),
                baseline = y + 4.dp.toPx(),
                textSize = 10.dp.toPx() * textScale,
            )
        }

        // The profile line is drawn after the fills and the altitude grid, in one colour
        // regardless of grade.
        repeat(visibleProfile.lastIndex) { index ->
            val start = visibleProfile[index]
            val end = visibleProfile[index + 1]
            drawLine(
                color = climbColor,
                start = Offset(xForDistance(start.distanceKm), yForAltitude(start.altitudeMeters.toFloat())),
                end = Offset(xForDistance(end.distanceKm), yForAltitude(end.altitudeMeters.toFloat())),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // Five gridlines divide the window into quarters. Their labels are centered but clamped 28
        // dp in from each edge, so the first and last labels stay readable.
        repeat(5) { index ->
            val distanceKm = visible.startKm + (visible.endKm - visible.startKm) * index / 4f
            val x = xForDistance(distanceKm)
            drawLine(chartGrid.copy(alpha = 0.24f), Offset(x, top), Offset(x, bottom), 1.dp.toPx())
            drawCenteredAxisLabel(
                label = formatAxisDistance(distanceKm, imperial, visible.endKm - visible.startKm),
                centerX = x.coerceIn(28.dp.toPx(), size.width - 28.dp.toPx()),
                baseline = size.height - 5.dp.toPx(),
                textSize = 10.dp.toPx() * textScale,
            )
        }

        // Markers outside the window are skipped. Each marker's colour comes from its id through
        // markerColor.
        if (showMarkers) {
            markers.filter { it.distanceKm in visible.startKm..visible.endKm }.forEach { marker ->
                val x = xForDistance(marker.distanceKm)
                drawLine(
                    color = markerColor(marker.id),
                    start = Offset(x, top),
                    end = Offset(x, bottom),
                    strokeWidth = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                    ),
                )
            }
        }

        // Drawn only while the current position lies inside the window. It gets a dashed line, a
        // dot and an optional label.
        if (current != null && currentAltitude != null && currentGrade != null && current in visible.startKm..visible.endKm) {
            val pointX = xForDistance(current)
            val pointY = yForAltitude(currentAltitude.toFloat())
            drawLine(
                color = currentColor,
                start = Offset(pointX, top),
                end = Offset(pointX, bottom),
                strokeWidth = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                ),
            )
            drawCircle(currentColor, 5.dp.toPx(), Offset(pointX, pointY))
            if (showPointLabels) {
                drawPointLabel(
                    text = "${formatDistance(current, imperial)} · ${formatAltitude(currentAltitude, imperial)} · ${formatGrade(currentGrade)}",
                    pointX = pointX,
                    pointY = pointY,
                    accent = currentColor,
                    top = top,
                    bottom = bottom,
                    textScale = textScale,
                )
            }
        }

        // Skip the selected marker when it lies within 0.2 km of the current point.
        val selectedHasOwnLabel = current == null || abs(selectedDistanceKm - current) > 0.2f
        // Drawn after the current point so it overlays it. It uses a solid line, unlike the
        // current point's dashed one.
        if (showSelectedPoint && selectedHasOwnLabel && selectedDistanceKm in visible.startKm..visible.endKm) {
            val selectedX = xForDistance(selectedDistanceKm)
            val selectedY = yForAltitude(selectedAltitude.toFloat())
            drawLine(
                color = selectedPointColor,
                start = Offset(selectedX, top),
                end = Offset(selectedX, bottom),
                strokeWidth = 2.dp.toPx(),
            )
            drawCircle(selectedPointColor, 5.dp.toPx(), Offset(selectedX, selectedY))
            if (showPointLabels) {
                drawPointLabel(
                    text = "${formatDistance(selectedDistanceKm, imperial)} · ${formatAltitude(selectedAltitude, imperial)} · ${formatGrade(selectedGrade)}",
                    pointX = selectedX,
                    pointY = selectedY,
                    accent = selectedPointColor,
                    top = top,
                    bottom = bottom,
                    textScale = textScale,
                )
            }
        }
    }
}

/**
 * Paints are created on every call. The rounded background spans from textSize above the baseline
 * (plus 1 dp) to 2 dp below it, and is as wide as the measured text plus 3 dp on each side.
 */
private fun DrawScope.drawAxisLabel(label: String, x: Float, baseline: Float, textSize: Float) {
    val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = chartMuted.toArgb()
        this.textSize = textSize
        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
    }
    val backgroundPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = Color(0xB3171D23L).toArgb()
        style = android.graphics.Paint.Style.FILL
    }
    val horizontalPadding = 3.dp.toPx()
    drawContext.canvas.nativeCanvas.drawRoundRect(
        x - horizontalPadding,
        baseline - textSize + 1.dp.toPx(),
        x + labelPaint.measureText(label) + horizontalPadding,
        baseline + 2.dp.toPx(),
        3.dp.toPx(),
        3.dp.toPx(),
        backgroundPaint,
    )
    drawContext.canvas.nativeCanvas.drawText(label, x, baseline, labelPaint)
}

/**
 * With CENTER alignment, centerX is the midpoint of the text. These labels have no background.
 */
private fun DrawScope.drawCenteredAxisLabel(
    label: String,
    centerX: Float,
    baseline: Float,
    textSize: Float,
) {
    val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = chartMuted.toArgb()
        this.textSize = textSize
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
    }
    drawContext.canvas.nativeCanvas.drawText(label, centerX, baseline, labelPaint)
}

/**
 * Draws a 22 dp rounded box with a 3 dp accent strip on its left edge, plus single-line text. The
 * text is vertically centered approximately by offsetting the baseline a third of the text size
 * below the box middle.
 */
private fun DrawScope.drawPointLabel(
    text: String,
    pointX: Float,
    pointY: Float,
    accent: Color,
    top: Float,
    bottom: Float,
    textScale: Float,
) {
    val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = Color(0xFFF3F5F2L).toArgb()
        textSize = 10.dp.toPx() * textScale
        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
    }
    val backgroundPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = Color(0xE6222930L).toArgb()
        style = android.graphics.Paint.Style.FILL
    }
    val accentPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = accent.toArgb()
        style = android.graphics.Paint.Style.FILL
    }
    val horizontalPadding = 7.dp.toPx()
    val boxHeight = 22.dp.toPx()
    val boxWidth = textPaint.measureText(text) + horizontalPadding * 2
    // The box sits 9 dp to the right of the point and is clamped to stay 2 dp inside the canvas
    // edges; a box wider than the canvas keeps its left edge.
    val left = (pointX + 9.dp.toPx()).coerceAtMost(size.width - boxWidth - 2.dp.toPx()).coerceAtLeast(2.dp.toPx())
    // The box normally sits 8 dp above the point. coerceIn keeps it between top and bottom -
    // boxHeight, which requires a plot area at least 22 dp tall.
    val boxTop = (pointY - boxHeight - 8.dp.toPx()).coerceIn(top, bottom - boxHeight)
    drawContext.canvas.nativeCanvas.apply {
        drawRoundRect(left, boxTop, left + boxWidth, boxTop + boxHeight, 6.dp.toPx(), 6.dp.toPx(), backgroundPaint)
        drawRoundRect(left, boxTop, left + 3.dp.toPx(), boxTop + boxHeight, 2.dp.toPx(), 2.dp.toPx(), accentPaint)
        drawText(text, left + horizontalPadding, boxTop + boxHeight / 2f + textPaint.textSize / 3f, textPaint)
    }
}

/**
 * Grade in percent is rise in metres divided by run in km times 10. Example: 50 m over 0.5 km
 * gives 50 / 5 = 10%, a climb when the threshold is 6. A zero-length segment yields NaN (flat) or
 * an infinite grade (climb or descent).
 */
private fun segmentColor(
    start: ElevationPoint,
    end: ElevationPoint,
    thresholdPercent: Float,
): Color {
    val grade = (end.altitudeMeters - start.altitudeMeters) / ((end.distanceKm - start.distanceKm) * 10f)
    return when {
        grade >= thresholdPercent -> climbColor
        grade <= -thresholdPercent -> descentColor
        else -> flatColor
    }
}

/**
 * Each side is clamped separately, so the window can be shorter than twice the radius but never
 * extends past the route.
 */
private fun viewportAround(totalDistanceKm: Float, centerDistanceKm: Float, radiusKm: Float): ProfileViewport {
    val start = (centerDistanceKm - radiusKm).coerceAtLeast(0f)
    val end = (centerDistanceKm + radiusKm).coerceAtMost(totalDistanceKm)
    return ProfileViewport(start, end)
}

/**
 * Miles use 1.609344 km per mile. Decimals follow the window span in the displayed unit: 10 or
 * more gives 0, 1 or more gives 1, otherwise 2. Example: a 20 km span shows 7.6 km as "8 km".
 * Formatting uses the default locale, so the decimal separator can vary.
 */
private fun formatAxisDistance(distanceKm: Float, imperial: Boolean, viewportSpanKm: Float): String {
    val value = if (imperial) distanceKm / 1.609344f else distanceKm
    val span = if (imperial) viewportSpanKm / 1.609344f else viewportSpanKm
    val decimals = when {
        span >= 10f -> 0
        span >= 1f -> 1
        else -> 2
    }
    return "%.${decimals}f %s".format(value, if (imperial) "mi" else "km")
}

private val chartGrid = Color(0x6685919B)

private val chartMuted = Color(0xFF85919BL)

/**
 * Also used for the whole profile line, not only for climbing segments.
 */
private val climbColor = Color(0xFFC5ED65L)

private val flatColor = Color(0xFF85919BL)

private val descentColor = Color(0xFFFFB86BL)

private val selectedPointColor = Color(0xFFFF9F1CL)

private val currentColor = Color(0xFFF3F5F2L)

/**
 * Taking abs of the remainder maps negative ids into 0..2 as well. Example: -4 % 3 is -1, which
 * gives the colour for 1.
 */
fun markerColor(id: Int): Color = when (abs(id % 3)) {
    1 -> Color(0xFFFFC46BL)
    2 -> Color(0xFF85C8FFL)
    else -> Color(0xFFFF8C8CL)
}
