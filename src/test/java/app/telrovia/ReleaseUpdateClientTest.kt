package app.telrovia

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import app.telrovia.data.ReleaseUpdateClient
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseUpdateClientTest {
    @get:Rule
    val site = UpdateSite()

    private fun check(installed: Long = 1) = ReleaseUpdateClient.checkForUpdate(installed)

    private fun rejected() = assertThrows(IllegalArgumentException::class.java) { check() }.message

    private fun failedDownload(): String? {
        val context = getApplicationContext<android.content.Context>()
        val message = assertThrows(IOException::class.java) { ReleaseUpdateClient.downloadAndVerify(context, check()!!) }.message
        assertEquals(emptyList<String>(), File(context.cacheDir, "updates").list()!!.toList())
        return message
    }

    @Test
    fun olderOrEqualVersionCodeGivesNoRelease() {
        site.manifest(versionCode = 2)
        assertNull(check(2))
        assertNull(check(3))
    }

    @Test
    fun wrongPackageOrVersionIsRejected() {
        site.manifest(pkg = "com.example.other")
        assertEquals("El manifiesto no corresponde a Alto.", rejected())
        site.manifest()
        site.archive(pkg = "com.example.other")
        assertEquals("El APK descargado no pertenece a Alto.", failedDownload())
        site.archive(versionCode = 3)
        assertEquals("La versión del APK no coincide con el manifiesto.", failedDownload())
    }

    @Test
    fun badApkNameOrHostIsRejected() {
        for (name in listOf("../alto.apk", "//evil.example/alto.apk", "https://evil.example/alto.apk", "alto.zip", "")) {
            site.manifest(apkFile = name)
            assertEquals(name, "El nombre del APK en el manifiesto no es válido.", rejected())
        }
    }

    @Test
    fun sizeOrSha256MismatchIsRejected() {
        site.archive()
        site.manifest(size = site.apk.size + 1)
        assertEquals("El tamaño del APK descargado no coincide con el manifiesto.", failedDownload())
        site.manifest(sha = "0".repeat(64))
        assertEquals("La verificación SHA-256 del APK falló.", failedDownload())
    }

    @Test
    fun signerMismatchIsRejected() {
        site.manifest()
        for (signers in listOf(arrayOf("cd"), arrayOf("ab", "cd"))) {
            site.archive(signers = signers)
            assertEquals("La firma del APK no coincide con la instalación de Alto.", failedDownload())
        }
    }
}
