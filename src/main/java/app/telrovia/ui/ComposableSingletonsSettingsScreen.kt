/*
 * Provides back-arrow icons and fixed Spanish labels for buttons and an information card, each
 * wrapped once as a shared lambda value. Button labels take and ignore a RowScope, the card text
 * takes and ignores a ColumnScope, and the icons take no scope, so each entry fits only a slot of
 * the matching shape. The back icons set no tint, so they use Icon's default, the surrounding
 * content color.
 */
package app.telrovia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The card text is padded by 16.dp on every side and uses the bodyMedium typography style, so it
 * sits inset from the card edges.
 */
internal object ComposableSingletonsSettingsScreen {
    /**
     * The generic back action; backToSettingsIcon draws the same ArrowBack image but with a
     * different description, so a screen reader can tell the two apart.
     */
    internal val backIcon = ComposableLambdaInstance(
        key = -1988029414,
        block = @Composable { Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver"
        ) }
    )

    // OutlinedButton content, runs in the button's RowScope
    internal val clearRecentRoutesLabel = ComposableLambdaInstance(
        key = 1489262948,
        block = @Composable { _: RowScope -> Text("Vaciar lista") }
    )

    /**
     * Text only; opening the page is handled by the button that hosts this label.
     */
    internal val altoPageLabel = ComposableLambdaInstance(
        key = -2047892202,
        block = @Composable { _: RowScope -> Text("Abrir página de Alto") }
    )

    // Card content, runs in the card's ColumnScope
    internal val trackingNoticeContent = ComposableLambdaInstance(
        key = -1842264406,
        block = @Composable { _: ColumnScope ->
            Text(
                text = "El seguimiento usa el GPS mientras está activo. Las preferencias de pantalla aún no se guardan automáticamente.",
                modifier = Modifier.padding(16.dp),
                color = settingsMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )

    internal val aboutLabel = ComposableLambdaInstance(
        key = 1141256875,
        block = @Composable { _: RowScope -> Text("Acerca de esta app") }
    )

    /**
     * Differs from backIcon only in its key and its more specific description.
     */
    internal val backToSettingsIcon = ComposableLambdaInstance(
        key = -700735715,
        block = @Composable { Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver a la configuración"
        ) }
    )

    /**
     * Like the other labels in this object, it ignores the RowScope it receives.
     */
    internal val personalSiteLabel = ComposableLambdaInstance(
        key = -1407366459,
        block = @Composable { _: RowScope -> Text("Sitio web personal") }
    )

    /**
     * Like personalSiteLabel, it supplies only the text, and what happens on tap is set by the
     * hosting button.
     */
    internal val youTubeChannelLabel = ComposableLambdaInstance(
        key = 1521815534,
        block = @Composable { _: RowScope -> Text("Canal de YouTube") }
    )
}
