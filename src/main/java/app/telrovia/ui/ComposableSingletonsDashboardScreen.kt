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
 * recomposition. Each key repeats the number in its property name.
 */
internal object `ComposableSingletons$DashboardScreenKt` {
    /**
     * Tint is read from MaterialTheme inside the block, so it follows the theme in effect at each
     * composition, not at object creation.
     */
    internal val `lambda$-2133416402` = ComposableLambdaInstance(
        key = -2133416402,
        block = @Composable { Icon(
            imageVector = Icons.Default.PictureInPictureAlt,
            contentDescription = "Abrir panel Imagen en imagen",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    internal val `lambda$-1774002065` = ComposableLambdaInstance(
        key = -1774002065,
        block = @Composable { Icon(
            imageVector = Icons.Default.AddLocationAlt,
            contentDescription = "Añadir un marcador en el punto seleccionado",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    internal val `lambda$599169884` = ComposableLambdaInstance(
        key = 599169884,
        block = @Composable { Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Configuración de pantalla",
            tint = MaterialTheme.colorScheme.onSurface
        ) }
    )

    // TextButton content, runs in the button's RowScope
    internal val `lambda$-1262352139` = ComposableLambdaInstance(
        key = -1262352139,
        block = @Composable { _: RowScope -> Text("Guardar") }
    )

    internal val `lambda$-774305033` = ComposableLambdaInstance(
        key = -774305033,
        block = @Composable { _: RowScope -> Text("Cancelar") }
    )

    /**
     * Takes no RowScope parameter, so it fits plain composable slots, not button content.
     */
    internal val `lambda$1058438268` = ComposableLambdaInstance(
        key = 1058438268,
        block = @Composable { Text("Editar marcador") }
    )

    internal val `lambda$-754416873` = ComposableLambdaInstance(
        key = -754416873,
        block = @Composable { Text("Nombre del marcador") }
    )

    /**
     * Has the same RowScope shape as the Guardar and Cancelar blocks, so it can serve as button
     * content.
     */
    internal val `lambda$180298213` = ComposableLambdaInstance(
        key = 180298213,
        block = @Composable { _: RowScope -> Text("Detectar puntos principales") }
    )
}
