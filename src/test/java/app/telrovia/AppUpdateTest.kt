package app.telrovia

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val site = UpdateSite()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tapThenSee(button: String, text: String) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingsChecksDownloadsAndOpensTheInstaller() {
        site.manifest()
        site.archive()
        compose.onNodeWithContentDescription("Configuración de pantalla").performClick()
        tapThenSee("Buscar actualizaciones", "Nueva versión 2.0 (${"%.1f".format(site.apk.size / 1_048_576.0)} MB)")
        tapThenSee("Descargar", "Versión 2.0 descargada y verificada.")
        compose.onNodeWithText("Instalar").performScrollTo().performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.example.telrovia.fileprovider/updates/alto-2.apk", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
