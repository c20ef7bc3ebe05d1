package app.telrovia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import app.telrovia.data.GpxRouteParser
import app.telrovia.data.RouteData

import java.io.IOException

// Reads and parses the selected GPX file.
private suspend fun loadRoute(
    context: Context,
    uri: Uri,
    fallbackName: String?,
    persistPermission: Boolean
): Pair<RouteData, String> {
    // The default name has no .gpx extension, so the check below rejects it.
    val sourceName = context.queryDisplayName(uri) ?: fallbackName ?: "Ruta GPX importada"
    // This runs before any permission is taken or the file is opened.
    require(sourceName.endsWith(".gpx", ignoreCase = true)) {
        "Selecciona un archivo con la extensión .gpx."
    }
    if (persistPermission) {
        // Keeps read access to the URI after the app restarts.
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IOException("No se pudo abrir el archivo seleccionado.")
    // The stream is closed even when parsing throws.
    val route = stream.use { input ->
        GpxRouteParser.parse(input, routeName = sourceName)
    }
    return route to sourceName
}
