package app.telrovia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.telrovia.R

private enum class AltoPage { Dashboard, Settings, About }

@Composable
fun AltoTheme(content: @Composable () -> Unit) {
    val colorScheme = darkColorScheme(
        primary = colorResource(R.color.alto_lime),
        onPrimary = colorResource(R.color.alto_graphite),
        secondary = colorResource(R.color.alto_slate),
        background = colorResource(R.color.alto_graphite),
        onBackground = colorResource(R.color.alto_bone),
        surface = colorResource(R.color.alto_surface),
        onSurface = colorResource(R.color.alto_bone),
        surfaceVariant = colorResource(R.color.alto_surface_variant),
        onSurfaceVariant = colorResource(R.color.alto_bone),
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}

// Display settings live as long as the activity: they are not saved.
@Composable
fun AltoApp(isInPictureInPicture: Boolean, onEnterPictureInPicture: () -> Unit) {
    var page by rememberSaveable { mutableStateOf(AltoPage.Dashboard) }
    var displaySettings by remember { mutableStateOf(DisplaySettings()) }
    val dashboardState = remember { DashboardState() }
    BackHandler(enabled = page != AltoPage.Dashboard) {
        page = if (page == AltoPage.About) AltoPage.Settings else AltoPage.Dashboard
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (page) {
            AltoPage.Dashboard -> Dashboard(
                state = dashboardState,
                settings = displaySettings,
                isInPictureInPicture = isInPictureInPicture,
                onEnterPictureInPicture = onEnterPictureInPicture,
                onOpenSettings = { page = AltoPage.Settings },
            )
            AltoPage.Settings -> SettingsPage(
                settings = displaySettings,
                onSettingsChange = { displaySettings = it },
                onBack = { page = AltoPage.Dashboard },
                onOpenAbout = { page = AltoPage.About },
            )
            AltoPage.About -> AboutPage(onBack = { page = AltoPage.Settings })
        }
    }
}
