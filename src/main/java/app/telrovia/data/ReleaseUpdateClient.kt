/*
 * Checks a remote JSON manifest for a newer build and, when there is one, downloads the APK into
 * the app cache and verifies it before returning the file. checkForUpdate validates each manifest
 * field and returns an AppRelease, or null when the installed version code is equal or higher.
 * downloadAndVerify takes that AppRelease and streams the body into a ".part" file while counting
 * bytes and hashing. It then checks the size, SHA-256, package name, version code and signer set
 * against the running install. The partial file is renamed only after every check passes, and each
 * caught failure deletes it and is rethrown as IOException.
 */
package app.telrovia.data

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object ReleaseUpdateClient {
  private const val manifestVersion = 1
  private const val expectedPackageName = "com.example.telrovia"
  private const val maxManifestBytes = 64 * 1024
  private const val maxApkBytes = 150L * 1024 * 1024
  private const val connectTimeoutMillis = 15_000
  private const val readTimeoutMillis = 30_000
  const val MANIFEST_URL = "https://downloads.telrovia.example/downloads/build.json"
  private const val UPDATE_DIRECTORY = "updates"
  private val APK_FILE_NAME = Regex("[A-Za-z0-9._-]+\\.apk")
  private val SHA256_HEX = Regex("[a-f0-9]{64}")

  @Throws(IOException::class)
  fun checkForUpdate(installedVersionCode: Long): AppRelease? {
    val manifestUrl = URL(MANIFEST_URL)
    val connection = manifestUrl.openConnection() as HttpURLConnection
    connection.connectTimeout = connectTimeoutMillis
    connection.readTimeout = readTimeoutMillis
    // Redirects are not followed, so a 3xx response falls into the non-200 branch below and fails
    // instead of fetching from another location.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "application/json")

    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw IOException(
          "El servidor de actualizaciones respondió con HTTP ${connection.responseCode}.",
        )
      }
      // Reads at most maxManifestBytes + 1 bytes, so a 65,537-byte result shows the body went over
      // the cap without buffering the whole response.
      val manifestBytes = connection.inputStream.use { input ->
        input.readNBytes(maxManifestBytes + 1)
      }
      if (manifestBytes.size > maxManifestBytes) {
        throw IOException("El manifiesto de actualización es demasiado grande.")
      }

      val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))

      // getInt, getString and getLong throw JSONException on missing or mistyped fields, and the
      // catch below turns that into IOException. IllegalArgumentException from these checks and
      // from require passes through unwrapped.
      if (manifest.getInt("manifestVersion") != manifestVersion) {
        throw IllegalArgumentException("La versión del manifiesto de actualización no es compatible.")
      }
      if (manifest.getString("packageName") != expectedPackageName) {
        throw IllegalArgumentException("El manifiesto no corresponde a Alto.")
      }
      val versionCode = manifest.getLong("versionCode")
      // An equal version code also returns null, so a manifest for the installed build reports no
      // update.
      if (versionCode <= installedVersionCode) {
        return null
      }

      val versionName = manifest.getString("versionName")
      val apkFileName = manifest.getString("apkFile")
      // The pattern allows only letters, digits, dot, underscore and hyphen before ".apk", so the
      // name cannot carry a slash, scheme or query and resolves next to the manifest.
      require(APK_FILE_NAME.matches(apkFileName)) {
        "El nombre del APK en el manifiesto no es válido."
      }
      // Resolved relative to the manifest URL: "app-12.apk" against a path ending
      // "/downloads/build.json" becomes "/downloads/app-12.apk" on the same host.
      val apkUrl = URL(manifestUrl, apkFileName)
      require(
        apkUrl.protocol == "https" &&
          apkUrl.host.equals(manifestUrl.host, ignoreCase = true),
      ) {
        "El enlace de descarga debe usar HTTPS en el mismo servidor del manifiesto."
      }
      val apkSizeBytes = manifest.getLong("apkSizeBytes")
      require(apkSizeBytes in 1..maxApkBytes) {
        "El tamaño del APK en el manifiesto no es válido."
      }
      // Lowercased before matching, so an uppercase digest in the manifest still passes and later
      // compares equal to toHexString output.
      val sha256 = manifest.getString("sha256").lowercase(Locale.ROOT)
      require(SHA256_HEX.matches(sha256)) {
        "El SHA-256 del APK en el manifiesto no es válido."
      }

      return AppRelease(
        versionCode = versionCode,
        versionName = versionName,
        apkUrl = apkUrl,
        apkSizeBytes = apkSizeBytes,
        sha256 = sha256,
      )
    } catch (exception: JSONException) {
      throw IOException("No se pudo interpretar el manifiesto de actualización.", exception)
    } finally {
      // Also runs on the early null return and on every thrown exception.
      connection.disconnect()
    }
  }

  fun downloadAndVerify(context: Context, release: AppRelease): File {
    val updateDirectory = File(context.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }
    // The final name depends only on the version code, so downloading the same release again
    // replaces the earlier file.
    val finalFile = File(updateDirectory, "alto-${release.versionCode}.apk")
    val temporaryFile = File(updateDirectory, "${finalFile.name}.part")
    if (temporaryFile.exists() && !temporaryFile.delete()) {
      throw IOException("No se pudo limpiar una descarga anterior.")
    }

    val connection = release.apkUrl.openConnection() as HttpURLConnection
    connection.connectTimeout = connectTimeoutMillis
    connection.readTimeout = readTimeoutMillis
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "application/vnd.android.package-archive")

    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw IOException(
          "El servidor del APK respondió con HTTP ${connection.responseCode}.",
        )
      }
      val contentLength = connection.contentLengthLong
      // contentLengthLong is -1 when the header is absent, so this check is skipped and the byte
      // count in the loop enforces the size instead.
      if (contentLength >= 0 && contentLength != release.apkSizeBytes) {
        throw IOException("El tamaño del APK descargado no coincide con el manifiesto.")
      }

      val digest = MessageDigest.getInstance("SHA-256")
      var totalBytes = 0L
      connection.inputStream.use { input ->
        temporaryFile.outputStream().use { output ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) {
              break
            }
            totalBytes += bytesRead
            // Stops as soon as the running count passes the manifest size, so an oversized body is
            // never fully written to disk.
            if (totalBytes > release.apkSizeBytes || totalBytes > maxApkBytes) {
              throw IOException("El APK descargado supera el tamaño indicado.")
            }
            digest.update(buffer, 0, bytesRead)
            output.write(buffer, 0, bytesRead)
          }
          // Forces the written bytes to storage before the package manager parses the file.
          output.fd.sync()
        }
      }

      // A short body, such as 900 of 1,000 bytes, gets through the loop without error but fails
      // here.
      if (totalBytes != release.apkSizeBytes) {
        throw IOException("La descarga del APK está incompleta.")
      }
      val downloadedSha256 = digest.digest().toHexString()
      // Both values are 64 lowercase hex characters, compared as UTF-8 bytes with
      // MessageDigest.isEqual.
      if (!MessageDigest.isEqual(
          downloadedSha256.toByteArray(Charsets.UTF_8),
          release.sha256.toByteArray(Charsets.UTF_8),
        )
      ) {
        throw IOException("La verificación SHA-256 del APK falló.")
      }

      // Runs against the .part file, so no file with the final name appears until the package and
      // signer checks succeed.
      verifyPackageAndSigner(context, temporaryFile, release.versionCode)
      if (finalFile.exists() && !finalFile.delete()) {
        throw IOException("No se pudo reemplazar una descarga anterior.")
      }
      if (!temporaryFile.renameTo(finalFile)) {
        throw IOException("No se pudo guardar el APK descargado.")
      }
      return finalFile
    } catch (exception: IOException) {
      // Every catch deletes the partial file, and non-IO exceptions are wrapped so callers only
      // ever see IOException from these cases.
      temporaryFile.delete()
      throw exception
    } catch (exception: SecurityException) {
      temporaryFile.delete()
      throw IOException("Android denegó el acceso para verificar el APK.", exception)
    } catch (exception: IllegalArgumentException) {
      temporaryFile.delete()
      throw IOException("El APK descargado no es válido.", exception)
    } catch (exception: NoSuchAlgorithmException) {
      temporaryFile.delete()
      throw IOException("No está disponible la verificación SHA-256.", exception)
    } catch (exception: PackageManager.NameNotFoundException) {
      // Raised by getPackageInfo in verifyPackageAndSigner when the running package cannot be
      // looked up.
      temporaryFile.delete()
      throw IOException("No se pudo verificar el paquete instalado.", exception)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Parses the APK archive and rejects it unless its package name, version code and signer set
   * match the manifest and the installed app.
   */
  private fun verifyPackageAndSigner(context: Context, apkFile: File, expectedVersionCode: Long) {
    val packageManager = context.packageManager
    val downloadedPackage = packageManager.getPackageArchiveInfo(
      apkFile.absolutePath,
      PackageManager.GET_SIGNING_CERTIFICATES,
    ) ?: throw IOException("El archivo descargado no es un APK válido.")

    if (downloadedPackage.packageName != expectedPackageName) {
      throw IOException("El APK descargado no pertenece a Alto.")
    }
    if (downloadedPackage.longVersionCode != expectedVersionCode) {
      throw IOException("La versión del APK no coincide con el manifiesto.")
    }

    val installedPackage = packageManager.getPackageInfo(
      context.packageName,
      PackageManager.GET_SIGNING_CERTIFICATES,
    )
    // Signers become sets of their char-string forms, so order is ignored, but an extra or missing
    // signer on either side makes the sets unequal.
    val installedSigners = installedPackage.signingInfo
      ?.apkContentsSigners
      ?.map { signature -> signature.toCharsString() }
      ?.toSet()
      ?: throw IOException("No se pudo verificar la firma de Alto instalado.")
    val downloadedSigners = downloadedPackage.signingInfo
      ?.apkContentsSigners
      ?.map { signature -> signature.toCharsString() }
      ?.toSet()
      ?: throw IOException("El APK descargado no tiene una firma válida.")

    if (installedSigners != downloadedSigners) {
      throw IOException("La firma del APK no coincide con la instalación de Alto.")
    }
  }

  /**
   * Masking with 0xff turns negative bytes such as -1 into 255, so the result is printed as "ff"
   * and not sign-extended.
   */
  private fun ByteArray.toHexString(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
  }
}
