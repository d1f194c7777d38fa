/*
 * Manages an on-device language model: it downloads the model file over HTTP into app storage,
 * loads it with MediaPipe LlmInference and answers prompts. ensureReady drives the lifecycle,
 * starting a download thread or a load thread depending on whether a large enough model file
 * exists. Those background threads move the shared volatile state through DOWNLOADING, READY,
 * LOADING and LOADED, or to ERROR on failure. infer answers only once the state is LOADED, and
 * release closes the model under the same lock infer uses. isOnWifi and isCharging supply the two
 * conditions ensureReady takes from its caller.
 */
package com.velredor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.util.Log
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class LlmNodeManager(private val context: Context) {

    companion object {
        const val TAG = "LlmNodeManager"
        const val MODEL_FILENAME = "elise_llm_model.bin"
        const val MODEL_INFO_URL = "https://api.node-host.example/node/model-info"
        const val KEY_MODEL_INFO_URL = "model_info_url"
        const val MIN_FREE_SPACE_MB = 2048L
        const val MAX_TOKENS = 512
    }

    enum class ModelState { NOT_DOWNLOADED, DOWNLOADING, READY, LOADING, LOADED, ERROR }

    /**
     * Written by the background threads and read from other threads; volatile makes each write
     * visible without locking.
     */
    @Volatile var state: ModelState = ModelState.NOT_DOWNLOADED
    /**
     * Percentage from 0 to 100 that stays at 99 or below while bytes arrive and becomes 100 only
     * after the rename succeeds.
     */
    @Volatile var downloadProgress: Int = 0
    /**
     * Non-null only after a successful load; cleared when loading fails and by release.
     */
    private var llm: LlmInference? = null
    private val modelFile = File(context.filesDir, MODEL_FILENAME)
    /**
     * Serialises generateResponse calls and is also held by release.
     */
    private val inferLock = ReentrantLock()

    // Un fichier de moins de 500 Mo n'est pas considéré comme un modèle complet
    val isModelDownloaded: Boolean get() = modelFile.exists() && modelFile.length() > 500_000_000L

    /**
     * model_size_mb uses integer division by 1,048,576, so a file under 1 MiB reports 0, the same
     * as a missing file.
     */
    fun getStatus(): JSONObject = JSONObject()
        .put("state", state.name.lowercase())
        .put("download_progress", downloadProgress)
        .put("model_downloaded", isModelDownloaded)
        .put("model_size_mb", if (modelFile.exists()) modelFile.length() / 1_048_576L else 0L)

    fun ensureReady(wifi: Boolean, charging: Boolean) {
        // Returns while work is in flight or done; READY, ERROR and NOT_DOWNLOADED fall through,
        // so an ERROR state with a complete file starts a fresh load attempt.
        if (state == ModelState.LOADED || state == ModelState.LOADING || state == ModelState.DOWNLOADING) return
        if (isModelDownloaded) { loadModelAsync(); return }
        // Téléchargement uniquement en Wi-Fi et en charge
        if (!wifi || !charging) return

        // Free space in MiB on the volume holding the files directory; for example, 1,610,612,736
        // free bytes gives 1536, which is below 2048 and stops the download. A null parent counts
        // as 0.
        val freeSpace = modelFile.parentFile?.freeSpace?.let { it / 1_048_576L } ?: 0L
        if (freeSpace < MIN_FREE_SPACE_MB) {
            Log.w(TAG, "Espace insuffisant pour le modèle : ${freeSpace}MB libres")
            return
        }
        downloadModelAsync()
    }

    private fun downloadModelAsync() {
        if (state == ModelState.DOWNLOADING) return
        state = ModelState.DOWNLOADING
        downloadProgress = 0
        // A daemon thread does not keep the process alive on its own.
        Thread({ downloadModel() }, "llm-download").apply { isDaemon = true }.start()
    }

    private fun downloadModel() {
        // Bytes go to a .tmp file and are renamed only when complete, so a partial download is
        // never written under the model's name.
        val tmpFile = File(context.filesDir, "$MODEL_FILENAME.tmp")
        try {
            val modelUrl = fetchModelUrl()
            Log.i(TAG, "Téléchargement modèle depuis : $modelUrl")

            val conn = URL(modelUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.connect()

            // Taille estimée si le serveur n'indique pas la longueur
            val contentLength = conn.contentLengthLong.takeIf { it > 0 } ?: 1_300_000_000L
            var downloaded = 0L

            conn.inputStream.use { input ->
                tmpFile.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var read: Int
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        downloaded += read
                        // Integer percentage capped at 99: 650,000,000 bytes read out of the
                        // 1,300,000,000 estimate gives 50, and reading past the estimate still
                        // reports 99.
                        downloadProgress = ((downloaded * 100L) / contentLength).toInt().coerceIn(0, 99)
                    }
                }
            }

            // A stream that ends before the announced length (-1 when none), or a failed rename, is a failed download.
            if (downloaded < conn.contentLengthLong) throw IOException("téléchargement incomplet : $downloaded octets")
            if (!tmpFile.renameTo(modelFile)) throw IOException("renommage impossible : $tmpFile")
            downloadProgress = 100
            Log.i(TAG, "Modèle téléchargé : ${modelFile.length() / 1_048_576L}MB")
            state = ModelState.READY
            loadModelAsync()

        } catch (e: Exception) {
            Log.e(TAG, "Échec téléchargement : ${e.message}")
            // Removes the partial file; the ERROR state lets a later ensureReady call try again.
            tmpFile.delete()
            state = ModelState.ERROR
        }
    }

    private fun fetchModelUrl(): String {
        return try {
            // A URL stored under model_info_url in the service's shared preferences overrides the
            // built-in endpoint.
            val prefs = context.getSharedPreferences(NodeForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
            val conn = URL(prefs.getString(KEY_MODEL_INFO_URL, null) ?: MODEL_INFO_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.connect()
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // Expects a JSON object with a string url field; a missing field, bad JSON or any
            // network error throws and leads to the fallback below.
            json.getString("url")
        } catch (e: Exception) {
            Log.w(TAG, "Impossible de récupérer l'URL du modèle, fallback utilisé : ${e.message}")
            "https://storage.googleapis.com/mediapipe-models/llm_inference/gemma-2b-it-cpu-int4.bin"
        }
    }

    private fun loadModelAsync() {
        if (state == ModelState.LOADED || state == ModelState.LOADING) return
        state = ModelState.LOADING
        Thread({ loadModel() }, "llm-load").apply { isDaemon = true }.start()
    }

    /**
     * Runs on the llm-load thread; any exception leaves the state as ERROR with llm cleared.
     */
    private fun loadModel() {
        try {
            Log.i(TAG, "Chargement du modèle en mémoire…")
            val options = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(modelFile.absolutePath)
                .setMaxTokens(MAX_TOKENS)
                .setTopK(40)
                .setTemperature(0.7f)
                .setRandomSeed(42)
                .build()
            llm = LlmInference.createFromOptions(context, options)
            state = ModelState.LOADED
            Log.i(TAG, "Modèle LLM chargé — prêt pour l'inférence P2P")
        } catch (e: Exception) {
            Log.e(TAG, "Échec chargement modèle : ${e.message}")
            state = ModelState.ERROR
            llm = null
        }
    }

    fun infer(prompt: String): String? {
        // Returns null at once, without taking the lock, when no model is loaded.
        if (state != ModelState.LOADED || llm == null) return null
        inferLock.withLock {
            try {
                // Keeps only the first 1000 characters of the prompt and wraps them in a user turn
                // followed by an open model turn for the model to complete.
                val fullPrompt = "<start_of_turn>user\n${prompt.take(1000)}<end_of_turn>\n<start_of_turn>model\n"
                // Strips any end-of-turn marker from the output and trims whitespace; a null
                // response stays null.
                return llm!!.generateResponse(fullPrompt)?.replace("<end_of_turn>", "")?.trim()
            } catch (e: Exception) {
                Log.e(TAG, "Inference error: ${e.message}")
                return null
            }
        }
    }

    val isOnWifi: Boolean get() {
        // Checks only the active network; false when the service, the network or its capabilities
        // are unavailable.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    val isCharging: Boolean get() {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return false
        return bm.isCharging
    }

    // Takes inferLock so the model is not closed while infer() is generating.
    fun release() = inferLock.withLock {
        try { llm?.close() } catch (_: Exception) {}
        llm = null
        // Stays READY when the file is complete, so the next ensureReady reloads it without
        // downloading.
        state = if (isModelDownloaded) ModelState.READY else ModelState.NOT_DOWNLOADED
    }
}
