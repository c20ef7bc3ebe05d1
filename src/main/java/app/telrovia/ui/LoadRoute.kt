/*
 * Loads a GPX route from a content URI. It resolves a display name, requires the .gpx extension,
 * can keep read access, then parses the stream and returns the route with the name.
 */
package app.telrovia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import app.telrovia.data.GpxRouteParser
import app.telrovia.data.RouteData

import java.io.IOException

// Reads and parses the selected GPX file.
internal suspend fun loadRoute(
    context: Context,
    uri: Uri,
    fallbackName: String?,
    persistPermission: Boolean
): Pair<RouteData, String> {
    // The fixed default lacks the .gpx ending, so without a provider name or fallback name the
    // check below throws IllegalArgumentException.
    val sourceName = context.queryDisplayName(uri) ?: fallbackName ?: "Ruta GPX importada"
    require(sourceName.endsWith(".gpx", ignoreCase = true)) {
        "Selecciona un archivo con la extensión .gpx."
    }
    if (persistPermission) {
        // Runs before opening the stream, so read access stays across restarts when the caller
        // asks for it.
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IOException("No se pudo abrir el archivo seleccionado.")
    // use closes the stream even if parsing throws. The resolved name is the parser's fallback
    // name.
    val route = stream.use { input ->
        GpxRouteParser.parse(input, fallbackName = sourceName)
    }
    return route to sourceName
}

// The document's shown name, or null when the provider gives none.
internal fun Context.queryDisplayName(uri: Uri): String? =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
