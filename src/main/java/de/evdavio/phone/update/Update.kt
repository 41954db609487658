/*
 * Checks a server for a newer app version, downloads its APK and hands it to the system installer.
 * UpdateChecker fetches and parses an UpdateInfo, and downloadUpdate drives ApkDownloader,
 * reporting progress and the outcome as UpdatePhase values. installUpdate takes the ReadyToInstall
 * file and opens it through a FileProvider URI. Each step uses the result of the one before.
 */
package de.evdavio.phone.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/** The update server's version document. */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String? = null,
    val forceUpdate: Boolean = false,
    val apkUrl: String,
)

/**
 * Idle is the starting phase. Downloading carries bytes so far and the total, which is -1 when
 * OkHttp gets no content length.
 */
sealed class UpdatePhase {
    data object Idle : UpdatePhase()
    data class Downloading(val downloaded: Long, val total: Long) : UpdatePhase()
    data class ReadyToInstall(val file: File) : UpdatePhase()
    data class Failed(val message: String) : UpdatePhase()
}

/**
 * Asks the update server for its version document. The address is the system property
 * "checktv.updateUrl" (runs and tests point it at the stand-in), else [DEFAULT_URL].
 */
class UpdateChecker(private val httpClient: OkHttpClient, private val json: Json) {
    /** The newer version, or null when there is none or the server can't be asked. */
    suspend fun check(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        // Any failure, whether network, a non-2xx status or bad JSON, becomes null, the same as no
        // update. Example: current code 12 with server 13 returns the info, while server 12
        // returns null.
        runCatching {
            val url = System.getProperty("checktv.updateUrl") ?: DEFAULT_URL
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                json.decodeFromString(UpdateInfo.serializer(), response.body!!.string())
            }
        }.getOrNull()?.takeIf { it.versionCode > currentVersionCode }
    }

    companion object {
        const val DEFAULT_URL = "https://update.example/checktv/version.json"
    }
}

/** Loads the APK into the cache folder that @xml/file_paths shares. */
class ApkDownloader(val context: Context, private val httpClient: OkHttpClient) {
    suspend fun download(url: String, onProgress: suspend (downloaded: Long, total: Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            // The path is always the same, so each download overwrites the previous file.
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "checktv-update.apk")
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body!!
                // This is -1 when the response has no known length, and it is passed to onProgress
                // unchanged.
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Reads until read returns -1, reporting progress after every chunk of up
                        // to 64 KiB, so done ends equal to the bytes written.
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
            }
            file
        }
}

suspend fun downloadUpdate(downloader: ApkDownloader, info: UpdateInfo, onPhase: (UpdatePhase) -> Unit) {
    try {
        // Progress callbacks hop to the main thread, while ReadyToInstall and Failed are delivered
        // on the caller's context.
        val file = downloader.download(info.apkUrl) { done, total ->
            withContext(Dispatchers.Main) { onPhase(UpdatePhase.Downloading(done, total)) }
        }
        onPhase(UpdatePhase.ReadyToInstall(file))
    } catch (e: Exception) {
        // Falls back to the exception's class name when it has no message.
        onPhase(UpdatePhase.Failed(e.message ?: e.javaClass.simpleName))
    }
}

/** Hands the downloaded APK to the package installer. */
fun installUpdate(downloader: ApkDownloader, phase: UpdatePhase.ReadyToInstall, onInstallTriggered: () -> Unit) {
    val context = downloader.context
    // The authority is built from the package name, so a FileProvider must be declared under that
    // same authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", phase.file)
    context.startActivity(Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting
        // from a non-Activity Context.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    })
    // Called right after the intent is started, without waiting for the install.
    onInstallTriggered()
}
