/*
 * Keeps fixed icons and Spanish labels as shared composable lambda values that screens pass into
 * content slots instead of rebuilding them. Icon entries take no parameters, button labels accept
 * and ignore a RowScope so they fit a button's content slot, and the dialog title and field label
 * take no scope at all. Each icon reads MaterialTheme.colorScheme.onSurface while it composes, so
 * its tint follows the active theme even though the lambda is shared.
 */
package app.telrovia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas that capture no state, so each is created once and reused on every
 * recomposition. Each key is a fixed number that identifies its lambda.
 */
internal object ComposableSingletonsDashboardScreen {
    /**
     * The contentDescription is the text screen readers announce for this icon; the key differs
     * from every other key in this object.
     */
    internal val pictureInPictureIcon = ComposableLambdaInstance(
        key = -2133416402,
        block = @Composable { Icon(
            imageVector = Icons.Default.PictureInPictureAlt,
            contentDescription = "Abrir panel Imagen en imagen",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    /**
     * Shares the onSurface tint of the other icons, so all three stay visually consistent in light
     * and dark themes.
     */
    internal val addMarkerIcon = ComposableLambdaInstance(
        key = -1774002065,
        block = @Composable { Icon(
            imageVector = Icons.Default.AddLocationAlt,
            contentDescription = "Añadir un marcador en el punto seleccionado",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    internal val settingsIcon = ComposableLambdaInstance(
        key = 599169884,
        block = @Composable { Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Configuración de pantalla",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    // TextButton content, runs in the button's RowScope
    internal val saveLabel = ComposableLambdaInstance(
        key = -1262352139,
        block = @Composable { _: RowScope -> Text("Guardar") }
    )

    /**
     * Like saveLabel, it supplies only the text, and the tap action comes from the button that
     * hosts it.
     */
    internal val cancelLabel = ComposableLambdaInstance(
        key = -774305033,
        block = @Composable { _: RowScope -> Text("Cancelar") }
    )

    /**
     * Takes no scope, unlike the button labels, so it fits a plain composable slot such as a
     * dialog title.
     */
    internal val editMarkerTitle = ComposableLambdaInstance(
        key = 1058438268,
        block = @Composable { Text("Editar marcador") }
    )

    /**
     * Also scopeless, suited to a text field's label slot.
     */
    internal val markerNameLabel = ComposableLambdaInstance(
        key = -754416873,
        block = @Composable { Text("Nombre del marcador") }
    )

    internal val detectMajorPointsLabel = ComposableLambdaInstance(
        key = 180298213,
        block = @Composable { _: RowScope -> Text("Detectar puntos principales") }
    )
}
