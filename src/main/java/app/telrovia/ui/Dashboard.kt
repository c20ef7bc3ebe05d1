package app.telrovia.ui

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.telrovia.RideService
import app.telrovia.data.MajorPointDetector
import app.telrovia.data.RecentRouteStore
import app.telrovia.data.RideSessionStore
import app.telrovia.data.RouteData
import app.telrovia.data.RouteMarker
import app.telrovia.data.RouteMarkerStore
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the dashboard shows of the open route; kept by AltoApp so it outlives a visit to settings.
 */
internal class DashboardState {
    var route by mutableStateOf<RouteData?>(null)
    var routeUri by mutableStateOf<Uri?>(null)
    var markers by mutableStateOf<List<RouteMarker>>(emptyList())
    var selectedDistanceKm by mutableFloatStateOf(0f)
    var visibleRange by mutableStateOf<RouteWindow?>(null)
}

private val icons = ComposableSingletonsDashboardScreen

@Composable
internal fun Dashboard(
    state: DashboardState,
    settings: DisplaySettings,
    isInPictureInPicture: Boolean,
    onEnterPictureInPicture: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val rideState = remember { mutableStateOf(RideUiState.from(RideSessionStore(context).read())) }
    var recentRoutes by remember { mutableStateOf(RecentRouteStore(context).load()) }
    var editingMarker by remember { mutableStateOf<RouteMarker?>(null) }

    DisposableEffect(context) {
        val receiver = RideStateReceiver(rideState)
        ContextCompat.registerReceiver(context, receiver, IntentFilter(RideService.ACTION_RIDE_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ReceiverDisposable(context, receiver)
    }

    fun openRoute(uri: Uri, displayName: String?, persistPermission: Boolean) {
        scope.launch {
            try {
                val (route, name) = withContext(Dispatchers.IO) { loadRoute(context, uri, displayName, persistPermission) }
                state.markers = RouteMarkerStore(context).restore(uri, route)
                state.route = route
                state.routeUri = uri
                state.selectedDistanceKm = 0f
                recentRoutes = RecentRouteStore(context).add(uri, name)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed import keeps no grant, unless the recent list's entry for this uri holds it.
                val recent = RecentRouteStore(context)
                if (persistPermission && recent.load().none { it.uri == uri }) recent.releasePermission(uri)
                showDashboardSnackbar(snackbarHostState, error.message ?: "No se pudo abrir la ruta.")
            }
        }
    }

    fun saveMarkers(markers: List<RouteMarker>) {
        val route = state.route ?: return
        val uri = state.routeUri ?: return
        state.markers = markers
        RouteMarkerStore(context).save(uri, route, markers)
    }

    fun startRide() {
        val route = state.route ?: return
        val uri = state.routeUri ?: return
        RideSessionStore(context).begin(uri, route.name)
        ContextCompat.startForegroundService(context, Intent(context, RideService::class.java))
        rideState.value = RideUiState(isActive = true)
    }

    fun stopRide() {
        RideSessionStore(context).end()
        context.startService(Intent(context, RideService::class.java).setAction(RideService.ACTION_STOP))
        rideState.value = RideUiState()
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) openRoute(uri, null, persistPermission = true)
    }
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            startRide()
        } else {
            scope.launch { showDashboardSnackbar(snackbarHostState, "Alto necesita el permiso de ubicación para seguir la ruta.") }
        }
    }
    val ride = rideState.value
    val currentDistanceKm = ride.distanceKm?.takeIf { ride.isActive }

    if (isInPictureInPicture) {
        CompactProfile(state, settings, currentDistanceKm)
        return
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Alto", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onEnterPictureInPicture, content = icons.pictureInPictureIcon)
                IconButton(onClick = onOpenSettings, content = icons.settingsIcon)
            }
            val route = state.route
            if (route == null) {
                Text("No hay ninguna ruta cargada. Importa un archivo GPX para empezar.")
            }
            Button(onClick = { picker.launch(arrayOf("*/*")) }) { Text("Importar GPX") }
            if (route != null) {
                RouteSection(route, state, settings, currentDistanceKm)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = {
                            val id = (state.markers.filterNot { it.isAutoDetected }.maxOfOrNull { it.id } ?: 0) + 1
                            val distanceKm = state.selectedDistanceKm
                            saveMarkers(state.markers + RouteMarker(id, "Marcador $id", distanceKm, route.altitudeAt(distanceKm), isUserCreated = true))
                        },
                        content = icons.addMarkerIcon,
                    )
                    TextButton(
                        onClick = { saveMarkers(state.markers.filterNot { it.isAutoDetected } + MajorPointDetector.detect(route)) },
                        content = icons.detectMajorPointsLabel,
                    )
                }
                if (ride.isActive) {
                    Button(onClick = ::stopRide) { Text("Detener recorrido") }
                    RideMetrics(route, ride, settings)
                } else {
                    Button(
                        onClick = {
                            val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions += Manifest.permission.POST_NOTIFICATIONS
                            permissionRequest.launch(permissions.toTypedArray())
                        },
                    ) { Text("Iniciar recorrido") }
                }
                ride.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (settings.showRouteMarkers) {
                    Text("Marcadores", style = MaterialTheme.typography.titleMedium)
                    state.markers.sortedWith(DistanceComparator()).forEach { marker ->
                        MarkerRow(marker, settings.useImperialUnits, onEdit = { editingMarker = marker }) {
                            saveMarkers(state.markers.filterNot { it.id == marker.id })
                        }
                    }
                }
            }
            Text("Rutas recientes", style = MaterialTheme.typography.titleMedium)
            if (recentRoutes.isEmpty()) Text("Aún no hay rutas recientes.", color = settingsMuted)
            recentRoutes.forEach { recent ->
                TextButton(onClick = { openRoute(recent.uri, recent.displayName, persistPermission = false) }) {
                    Text(recent.displayName)
                }
            }
        }
    }

    editingMarker?.let { marker ->
        var name by remember(marker.id) { mutableStateOf(marker.name) }
        AlertDialog(
            onDismissRequest = { editingMarker = null },
            title = icons.editMarkerTitle,
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = icons.markerNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        saveMarkers(state.markers.map { if (it.id == marker.id) it.copy(name = name.trim()) else it })
                        editingMarker = null
                    },
                    enabled = name.isNotBlank(),
                    content = icons.saveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editingMarker = null }, content = icons.cancelLabel) },
        )
    }
}

@Composable
private fun RouteSection(route: RouteData, state: DashboardState, settings: DisplaySettings, currentDistanceKm: Float?) {
    val imperial = settings.useImperialUnits
    val selected = state.selectedDistanceKm
    Text(route.name, style = MaterialTheme.typography.titleLarge)
    Text("${formatDistance(route.distanceKm, imperial)} · ascenso ${formatAltitude(route.totalAscentMeters, imperial)}")
    ProfileChart(Modifier.fillMaxWidth().height(220.dp), route, state, settings, currentDistanceKm, compact = false)
    Text("Punto seleccionado: ${formatDistance(selected, imperial)} · ${formatAltitude(route.altitudeAt(selected), imperial)} · ${formatGrade(route.gradeAt(selected))}")
    state.visibleRange?.let { Text("Vista: ${formatDistance(it.startKm, imperial)} – ${formatDistance(it.endKm, imperial)}", color = settingsMuted) }
}

@Composable
private fun ProfileChart(
    modifier: Modifier,
    route: RouteData,
    state: DashboardState,
    settings: DisplaySettings,
    currentDistanceKm: Float?,
    compact: Boolean,
) {
    // The chart starts on the whole route each time it enters the screen or gets another route.
    LaunchedEffect(route) { state.visibleRange = RouteWindow(0f, route.distanceKm) }
    AltitudeProfileChart(
        modifier = modifier,
        route = route,
        currentDistanceKm = currentDistanceKm,
        imperial = settings.useImperialUnits,
        gradeThresholdPercent = settings.gradeThresholdPercent,
        markers = state.markers,
        showMarkers = settings.showRouteMarkers,
        showPointLabels = !compact,
        showSelectedPoint = !compact,
        selectedDistanceKm = state.selectedDistanceKm,
        onVisibleRangeChange = { state.visibleRange = it },
        onSelectedDistanceChange = { state.selectedDistanceKm = it },
    )
}

// Picture in picture: the profile and the current point, nothing else.
@Composable
private fun CompactProfile(state: DashboardState, settings: DisplaySettings, currentDistanceKm: Float?) {
    val route = state.route
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(4.dp)) {
        if (route == null) {
            Text("Alto: sin ruta cargada")
            return@Column
        }
        Text(
            currentDistanceKm?.let { "${formatDistance(it, settings.useImperialUnits)} · ${formatAltitude(route.altitudeAt(it), settings.useImperialUnits)}" }
                ?: route.name,
            style = MaterialTheme.typography.labelMedium,
        )
        ProfileChart(Modifier.fillMaxWidth().weight(1f), route, state, settings, currentDistanceKm, compact = true)
    }
}

@Composable
private fun MarkerRow(marker: RouteMarker, imperial: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(12.dp).background(markerColor(marker.id), CircleShape))
        Column(Modifier.weight(1f).clickable(onClick = onEdit)) {
            Text(marker.name)
            Text("${formatDistance(marker.distanceKm, imperial)} · ${formatAltitude(marker.altitudeMeters, imperial)}", color = settingsMuted)
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Eliminar ${marker.name}", tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

private val distanceAccent = Color(0xFFC5ED65L)
private val altitudeAccent = Color(0xFFF3F5F2L)
private val climbAccent = Color(0xFFFFB86BL)
private val gpsAccent = Color(0xFF85C8FFL)

internal fun rideMetrics(route: RouteData, ride: RideUiState, settings: DisplaySettings): List<MetricItem> = buildList {
    val imperial = settings.useImperialUnits
    ride.distanceKm?.let { done ->
        add(MetricItem("Recorrido", formatDistance(done, imperial), "desde el inicio", distanceAccent))
        add(MetricItem("Restante", formatDistance(route.distanceKm - done, imperial), "hasta la meta", distanceAccent))
        if (settings.showAltitude) add(MetricItem("Altitud", formatAltitude(route.altitudeAt(done), imperial), "en el punto actual", altitudeAccent))
        if (settings.showGrade) add(MetricItem("Pendiente", formatGrade(route.gradeAt(done)), "en el punto actual", climbAccent))
        if (settings.showClimbRemaining) {
            // Rises only, from the current altitude through every profile point still ahead.
            val ahead = listOf(route.altitudeAt(done)) + route.profile.filter { it.distanceKm > done }.map { it.altitudeMeters }
            val climbLeft = ahead.zipWithNext().sumOf { (from, to) -> max(0, to - from) }
            add(MetricItem("Ascenso restante", formatAltitude(climbLeft, imperial), "hasta la meta", climbAccent))
        }
    }
    ride.accuracyMeters?.let { add(MetricItem("Precisión GPS", "± ${formatAltitude(it.roundToInt(), imperial)}", "último dato", gpsAccent)) }
}

@Composable
private fun RideMetrics(route: RouteData, ride: RideUiState, settings: DisplaySettings) {
    if (ride.isOffRoute) {
        Text("Fuera de ruta: vuelve al recorrido.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
    }
    val metrics = rideMetrics(route, ride, settings)
    if (metrics.isEmpty()) Text("Esperando la señal GPS…", color = settingsMuted)
    metrics.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { metric ->
                Card(Modifier.weight(1f)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(metric.label, style = MaterialTheme.typography.labelMedium, color = settingsMuted)
                        Text(metric.value, style = MaterialTheme.typography.titleLarge, color = metric.accent)
                        Text(metric.detail, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
