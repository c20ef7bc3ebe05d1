package app.telrovia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts Alto in Robolectric (not a test: run it by name, see README). With -Dgpx=FILE it imports
 * that file through the dashboard's own import; it prints the texts on screen and writes
 * target/alto-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("gpx")?.let { path ->
            compose.importGpx(File(path).absoluteFile)
            compose.waitUntil(10_000) { compose.onRoot().fetchSemanticsNode().texts().any { it.startsWith("Punto seleccionado") } }
        }
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach(::println)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/alto-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en target/alto-screen.png")
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
}
