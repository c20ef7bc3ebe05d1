package app.telrovia

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system file picker's document provider: serves the files handed to [serve] under
 * content Uris whose display name is the file name.
 */
class GpxDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/gpx+xml"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "app.telrovia.test.documents"
        private val files = mutableMapOf<String, File>()

        fun serve(file: File): Uri {
            Robolectric.setupContentProvider(GpxDocuments::class.java, AUTHORITY)
            files[file.name] = file
            return Uri.parse("content://$AUTHORITY/${file.name}")
        }
    }
}

/** A GPX document with one track: each point is latitude, longitude and elevation (null for none). */
fun gpx(vararg points: Triple<Double, Double, Int?>, waypoints: String = "", name: String = "Ruta de prueba") =
    """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><metadata><name>$name</name></metadata>$waypoints<trk><trkseg>""" +
        points.joinToString("") { (lat, lon, ele) -> """<trkpt lat="$lat" lon="$lon">${ele?.let { "<ele>$it</ele>" } ?: ""}</trkpt>""" } +
        "</trkseg></trk></gpx>"

/** Taps "Importar GPX" and answers the system picker with [file], as Android would. */
fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.importGpx(file: File) {
    val uri = GpxDocuments.serve(file)
    onNodeWithText("Importar GPX").performClick()
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}
