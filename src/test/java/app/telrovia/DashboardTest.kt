package app.telrovia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val dir = TemporaryFolder()

    private val ele = intArrayOf(100, 200, 300, 400, 300, 200, 100, 150, 200, 250, 300, 350, 400)
    private fun file(name: String, doc: String) = File(dir.root, name).apply { writeText(doc) }
    private fun route(name: String = "ruta.gpx", title: String = "Ruta de prueba") = file(name,
        gpx(*Array(13) { Triple(40 + it / 100.0, 0.0, ele[it]) }, waypoints = """<wpt lat="40.05" lon="0"><name>Fuente</name></wpt>""", name = title))
    private fun text(t: String, sub: Boolean = true) = compose.onNodeWithText(t, substring = sub)
    private fun icon(d: String) = compose.onNodeWithContentDescription(d, substring = true).performScrollTo()
    private fun y(t: String) = text(t).fetchSemanticsNode().positionInRoot.y
    private fun await(t: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun open(file: File = route()) { compose.importGpx(file); await("Punto seleccionado") }
    private fun reopen() { compose.activityRule.scenario.recreate(); text("ruta.gpx").performScrollTo().performClick(); await("Punto seleccionado") }
    private fun granted() = compose.activity.contentResolver.persistedUriPermissions.map { it.uri.lastPathSegment }
    private fun tapChart(at: TouchInjectionScope.() -> Unit) = icon("Gráfico de elevación").performTouchInput(at).also { compose.mainClock.advanceTimeBy(500) }

    @Test
    fun importShowsTheRouteOrTheError() {
        compose.importGpx(file("ruta.txt", "x"))
        await("extensión .gpx")
        compose.importGpx(file("uno.gpx", gpx(Triple(40.0, 0.0, 100))))
        await("al menos dos puntos")
        compose.importGpx(file("llano.gpx", gpx(Triple(40.0, 0.0, null), Triple(40.1, 0.0, null))))
        await("datos de elevación")
        text("Aún no hay rutas recientes.").assertExists()
        open()
        text("Ruta de prueba").assertExists()
        text("13.3 km · ascenso 600 m").assertExists()
        icon("Gráfico de elevación").assertExists()
        text("Fuente").assertExists()
        text("ruta.gpx").assertExists()
        // The failed imports above released their grants; a failed import of a recent route's file keeps its entry's.
        assertEquals(listOf("ruta.gpx"), granted())
        compose.importGpx(file("ruta.gpx", gpx(Triple(40.0, 0.0, 100))))
        await("al menos dos puntos")
        assertEquals(listOf("ruta.gpx"), granted())
    }

    @Test
    fun recentRouteReopensWithItsMarkers() {
        open()
        icon("Añadir un marcador").performClick()
        text("Importar GPX").performScrollTo()
        open(route("otra.gpx", "Otra ruta"))
        compose.activityRule.scenario.recreate()
        assertTrue(y("otra.gpx") < y("ruta.gpx"))
        reopen()
        text("Ruta de prueba").assertExists()
        text("Marcador 2").assertExists()
        text("Fuente").assertExists()
    }

    @Test
    fun chartTapSelectsAPointAndDoubleTapZooms() {
        open()
        tapChart { click(center) }
        text("Punto seleccionado: 6.7 km · 100 m").assertExists()
        tapChart { doubleClick(center) }
        text("Vista: 1.7 km – 11.7 km").assertExists()
    }

    @Test @Config(qualifiers = "w120dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pointLabelWiderThanTheChartStillDraws() {
        open()
        val view = compose.activity.window.decorView
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun markersAreAddedSortedRenamedDeletedAndSaved() {
        open()
        icon("Añadir un marcador").performClick()
        tapChart { click(center) }
        icon("Añadir un marcador").performClick()
        text("6.7 km · 100 m", false).assertExists()
        assertTrue(y("Marcador 2") < y("Fuente") && y("Fuente") < y("Marcador 3"))
        text("Marcador 3").performScrollTo().performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement(" ")
        text("Guardar").assertIsNotEnabled()
        field.performTextReplacement("Cumbre")
        text("Guardar").performClick()
        icon("Eliminar Fuente").performClick()
        reopen()
        text("Cumbre").assertExists()
        text("Marcador 2").assertExists()
        text("Fuente").assertDoesNotExist()
    }

    @Test
    fun mainPointsAreAddedOnce() {
        open()
        repeat(2) { text("Detectar puntos principales").performScrollTo().performClick() }
        compose.onAllNodesWithText("Cima", substring = true).assertCountEquals(1)
        compose.onAllNodesWithText("Valle", substring = true).assertCountEquals(1)
        text("3.3 km · 400 m", false).assertExists()
        text("6.7 km · 100 m", false).assertExists()
    }

    @Test
    fun pictureInPictureShowsOnlyTheProfile() {
        open()
        tapChart { doubleClick(center) }
        text("Vista: 0.0 km – 5.0 km").assertExists()
        icon("Imagen en imagen").performClick()
        val activity = compose.activity
        assertTrue(activity.isInPictureInPictureMode)
        fun pip(on: Boolean) = compose.runOnUiThread { activity.onPictureInPictureModeChanged(on, activity.resources.configuration) }
        pip(true)
        text("Importar GPX").assertDoesNotExist()
        text("Ruta de prueba").assertExists()
        compose.onNodeWithContentDescription("Gráfico de elevación", substring = true).assertExists()
        pip(false)
        text("Vista: 0.0 km – 13.3 km").assertExists()
    }
}
