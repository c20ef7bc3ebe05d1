package app.telrovia

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import app.telrovia.stub.UpdateServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

// Serves downloads/ of a temporary folder through the update server stand-in; build.json names
// a real APK-format file (the app's resources.ap_) and the package manager answers for it.
class UpdateSite : ExternalResource() {
    /**
     * Read once per rule; the default size and SHA-256 in manifest are computed from these bytes.
     */
    val apk: ByteArray = File("target/resources.ap_").readBytes()
    private val dir = Files.createTempDirectory("site").toFile()
    private val packages get() = shadowOf(getApplicationContext<android.content.Context>().packageManager)
    private lateinit var server: UpdateServer

    override fun before() {
        File(dir, "downloads").mkdirs()
        File(dir, "downloads/alto.apk").writeBytes(apk)
        // The site root is dir, so the request path /downloads/alto.apk maps to the file written
        // just above.
        server = UpdateServer.start(dir.toPath(), Path.of("target/update-server.p12"), "alto-stub".toCharArray(), 443)
        packages.getInternalMutablePackageInfo("com.example.telrovia").signingInfo = signing("ab")
    }

    override fun after() {
        server.close()
        dir.deleteRecursively()
    }

    fun manifest(
        versionCode: Int = 2, pkg: String = "com.example.telrovia", apkFile: String = "alto.apk",
        size: Int = apk.size, sha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
    ) = File(dir, "downloads/build.json").writeText(
        """{"manifestVersion":1,"packageName":"$pkg","versionCode":$versionCode,"versionName":"2.0",
        "apkFile":"$apkFile","apkSizeBytes":$size,"sha256":"$sha"}""",
    )

    // The package parser's answer for the downloaded file, which Robolectric can't parse.
    fun archive(pkg: String = "com.example.telrovia", versionCode: Long = 2, vararg signers: String = arrayOf("ab")) {
        val cache = getApplicationContext<android.content.Context>().cacheDir
        // The answer is keyed only by this absolute path, so it applies just to a file at exactly
        // this place under the cache folder.
        packages.setPackageArchiveInfo(File(cache, "updates/alto-2.apk.part").absolutePath, PackageInfo().also {
            it.packageName = pkg
            it.longVersionCode = versionCode
            it.signingInfo = signing(*signers)
        })
    }

    private fun signing(vararg signers: String) =
        SigningInfo().also { shadowOf(it).setSignatures(signers.map(::Signature).toTypedArray()) }
}
