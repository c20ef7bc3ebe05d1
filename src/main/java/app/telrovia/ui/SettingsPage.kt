package app.telrovia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.telrovia.R
import app.telrovia.data.RecentRouteStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val settingsMuted = Color(0xFF85919BL)

private const val ALTO_PAGE_URL = "https://telrovia.example/alto"
private const val PERSONAL_SITE_URL = "https://telrovia.example/"
private const val YOUTUBE_CHANNEL_URL = "https://telrovia.example/youtube"

private val labels = ComposableSingletonsSettingsScreen

private fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
private fun PageHeader(title: String, onBack: () -> Unit, backIcon: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = backIcon)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
internal fun SettingsPage(
    settings: DisplaySettings,
    onSettingsChange: (DisplaySettings) -> Unit,
    onBack: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val context = LocalContext.current
    var recentRoutes by remember { mutableStateOf(RecentRouteStore(context).load()) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PageHeader("Configuración", onBack, labels.backIcon)
        Text("Pantalla", style = MaterialTheme.typography.titleMedium)
        SettingSwitch("Unidades imperiales (mi, ft)", settings.useImperialUnits) { onSettingsChange(settings.copy(useImperialUnits = it)) }
        SettingSwitch("Mostrar marcadores", settings.showRouteMarkers) { onSettingsChange(settings.copy(showRouteMarkers = it)) }
        SettingSwitch("Mostrar altitud", settings.showAltitude) { onSettingsChange(settings.copy(showAltitude = it)) }
        SettingSwitch("Mostrar pendiente", settings.showGrade) { onSettingsChange(settings.copy(showGrade = it)) }
        SettingSwitch("Mostrar ascenso restante", settings.showClimbRemaining) { onSettingsChange(settings.copy(showClimbRemaining = it)) }
        Text("Umbral de pendiente: ${formatGrade(settings.gradeThresholdPercent)}")
        Slider(
            value = settings.gradeThresholdPercent,
            onValueChange = { onSettingsChange(settings.copy(gradeThresholdPercent = it)) },
            valueRange = 0.5f..10f,
            steps = 18,
        )
        Text("Rutas recientes", style = MaterialTheme.typography.titleMedium)
        if (recentRoutes.isEmpty()) Text("No hay rutas recientes.", color = settingsMuted)
        recentRoutes.forEach { Text(it.displayName) }
        OutlinedButton(
            onClick = {
                RecentRouteStore(context).clear()
                recentRoutes = emptyList()
            },
            enabled = recentRoutes.isNotEmpty(),
            content = labels.clearRecentRoutesLabel,
        )
        Text("Actualizaciones", style = MaterialTheme.typography.titleMedium)
        UpdateSection()
        Card(modifier = Modifier.fillMaxWidth(), content = labels.trackingNoticeContent)
        OutlinedButton(onClick = { openLink(context, ALTO_PAGE_URL) }, content = labels.altoPageLabel)
        TextButton(onClick = onOpenAbout, content = labels.aboutLabel)
    }
}

@Composable
private fun UpdateSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updateState = remember { mutableStateOf(AppUpdateUiState()) }
    val update = updateState.value
    Button(
        onClick = {
            updateState.value = AppUpdateUiState(isChecking = true)
            scope.launch {
                updateState.value = try {
                    val release = withContext(Dispatchers.IO) { latestRelease(context) }
                    if (release == null) AppUpdateUiState(isUpToDate = true) else AppUpdateUiState(release = release)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    AppUpdateUiState(error = error.message ?: "No se pudo comprobar si hay actualizaciones.")
                }
            }
        },
        enabled = !update.isChecking && !update.isDownloading,
    ) { Text("Buscar actualizaciones") }
    if (update.isChecking) Text("Buscando actualizaciones…", color = settingsMuted)
    if (update.isUpToDate) Text("Alto está actualizado.")
    update.release?.let { release ->
        Text("Nueva versión ${release.versionName} (${"%.1f MB".format(release.apkSizeBytes / 1_048_576.0)})")
        if (update.downloadedApk == null) {
            Button(onClick = DownloadUpdateAction(updateState, scope, context), enabled = !update.isDownloading) { Text("Descargar") }
        } else {
            Button(onClick = InstallUpdateAction(updateState, context)) { Text("Instalar") }
        }
    }
    if (update.isDownloading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text("Descargando…", color = settingsMuted)
    }
    update.message?.let { Text(it) }
    update.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun AboutPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PageHeader("Acerca de Alto", onBack, labels.backToSettingsIcon)
        Text("${stringResource(R.string.app_name)} $versionName", style = MaterialTheme.typography.titleMedium)
        Text("Sigue una ruta GPX con su perfil de altitud, sus marcadores y tu posición en directo.")
        TextButton(onClick = { openLink(context, PERSONAL_SITE_URL) }, content = labels.personalSiteLabel)
        TextButton(onClick = { openLink(context, YOUTUBE_CHANNEL_URL) }, content = labels.youTubeChannelLabel)
    }
}
