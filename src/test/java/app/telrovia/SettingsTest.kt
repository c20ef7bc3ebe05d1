package app.telrovia

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.telrovia.data.RecentRouteStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openSettingsWithRoute() {
        compose.importGpx(File("examples/subida.gpx").absoluteFile)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Mirador").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Configuración de pantalla").performClick()
    }

    @Test
    fun displaySettingsChangeTheDashboard() {
        openSettingsWithRoute()
        click("Unidades imperiales (mi, ft)")
        click("Mostrar marcadores")
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("3.7 mi · ascenso 879 ft").assertIsDisplayed()
        compose.onNodeWithText("Mirador").assertDoesNotExist()
    }

    @Test
    fun clearingEmptiesTheRecentList() {
        openSettingsWithRoute()
        compose.onNodeWithText("subida.gpx").assertExists()
        click("Vaciar lista")
        compose.onNodeWithText("No hay rutas recientes.").assertExists()
        assertTrue(RecentRouteStore(compose.activity).load().isEmpty())
    }

    @Test
    fun linksOpenTheirPages() {
        compose.onNodeWithContentDescription("Configuración de pantalla").performClick()
        fun opened(label: String): String {
            click(label)
            return shadowOf(compose.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!
        }
        assertEquals("https://telrovia.example/alto", opened("Abrir página de Alto"))
        click("Acerca de esta app")
        assertEquals("https://telrovia.example/", opened("Sitio web personal"))
        assertEquals("https://telrovia.example/youtube", opened("Canal de YouTube"))
        compose.onNodeWithContentDescription("Volver a la configuración").performClick()
        compose.onNodeWithText("Vaciar lista").assertExists()
    }
}
