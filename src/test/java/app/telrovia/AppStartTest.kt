package app.telrovia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun dashboardOffersTheImportWhenNoRouteIsLoaded() {
        compose.onNodeWithText("No hay ninguna ruta cargada", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Importar GPX").assertIsDisplayed()
        compose.onNodeWithText("Aún no hay rutas recientes.").assertIsDisplayed()
    }
}
