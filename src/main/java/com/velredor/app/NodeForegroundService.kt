/*
 * Runs an Android foreground service that keeps one WebSocket open to a coordinating server and
 * answers text-processing tasks the server pushes. onStartCommand calls connect, which builds a
 * new OkHttpClient and socket. The inner listener sends the handshake when the socket opens and
 * starts the heartbeat loop. It routes "task" messages through handleTask and processTask. On
 * close or failure it clears the socket and schedules a reconnect. Timers run on a main-looper
 * Handler and share the socket and runnable fields with the listener. Status and task counts are
 * mirrored into companion fields and emitted through NodeServiceModule.
 */
package com.velredor.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * NodeForegroundService — nœud P2P.
 *
 * Protocole WebSocket :
 *   Handshake  → {"type":"handshake","node_uuid":"...","metadata":{cpu_model,ram_gb,country,capabilities[]}}
 *   Heartbeat  → {"type":"heartbeat","wifi_connected":bool,"is_charging":bool,"free_ram_mb":long,"llm_ready":bool,"llm_dl_progress":int}  (toutes les 30s)
 *   Task in    ← {"type":"task","task_uuid":"...","task_type":"embedding_preprocess","payload":{...}}
 *   Task out   → {"type":"task_result","task_uuid":"...","result":{...},"elapsed_ms":long}
 *
 * Tourne en foreground service.
 * S'auto-reconnecte après 15 secondes si la connexion est coupée.
 * Émet des événements via NodeServiceModule.
 */
class NodeForegroundService : Service() {

    companion object {
        const val TAG = "MvnNode"
        const val WS_URL = "wss://api.orbitnode.example/node/connect"
        const val PREFS_NAME = "mvn_node_prefs"
        const val KEY_UUID = "node_uuid"
        const val KEY_WS_URL = "ws_url"
        const val CHANNEL_ID = "mvn_node_channel"
        /**
         * One id serves both startForeground and updateNotif, so each update replaces the same
         * ongoing notification.
         */
        const val NOTIF_ID = 1002
        const val HEARTBEAT_MS = 30_000L
        /**
         * Matches the 15 seconds announced in the onFailure notification text.
         */
        const val RECONNECT_MS = 15_000L
        const val ACTION_STOP = "com.orbitnode.app.NODE_STOP"

        // État partagé du nœud
        @Volatile var currentStatus: String = "disconnected"
        @Volatile var tasksProcessed: Int = 0
        @Volatile var nodeUuidStatic: String? = null
    }

    /**
     * Heartbeat and reconnect runnables run on the main thread, while listener callbacks run on
     * OkHttp's threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var nodeUuid: String? = null
    private var heartbeatRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null
    private var prefs: SharedPreferences? = null
    private var llmManager: LlmNodeManager? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        llmManager = LlmNodeManager(applicationContext)
        createChannel()
        // Entering the foreground here, in onCreate, happens before any connection attempt is
        // made.
        startForeground(NOTIF_ID, buildNotif("Nœud P2P — connexion en cours…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handles the notification's stop button. START_NOT_STICKY keeps the system from
        // recreating the service after this explicit stop.
        if (intent?.action == ACTION_STOP) {
            disconnect()
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands open no second socket while one is set. START_STICKY asks the
        // system to recreate the service if it is killed.
        if (webSocket == null) connect()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        disconnect()
        llmManager?.release()
        super.onDestroy()
    }

    // ─── Connexion ───────────────────────────────────────────────────────────

    private fun connect() {
        // Restaure ou génère un UUID stable
        nodeUuid = prefs?.getString(KEY_UUID, null) ?: run {
            // A UUID is generated only when none is stored. It is persisted so later connects and
            // restarts reuse the same node identity. If prefs is null, the UUID is used for this
            // connect but not saved.
            val uuid = UUID.randomUUID().toString()
            prefs?.edit()?.putString(KEY_UUID, uuid)?.apply()
            uuid
        }
        nodeUuidStatic = nodeUuid

        setStatus("connecting")

        // A fresh client is built on each connect. The ping every 25s keeps the link alive. A read
        // timeout of 0 disables the read timeout, so a quiet socket is not dropped between
        // messages.
        client = OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()

        // A URL stored under KEY_WS_URL overrides the built-in default.
        val request = Request.Builder().url(prefs?.getString(KEY_WS_URL, null) ?: WS_URL).build()
        // newWebSocket returns at once. Success or failure arrives later through the listener.
        webSocket = client!!.newWebSocket(request, NodeWebSocketListener())
    }

    /**
     * Timers are cancelled first, so no heartbeat or reconnect fires afterwards. webSocket is
     * nulled before onClosed arrives, so the listener's identity check ignores that callback and
     * schedules no reconnect.
     */
    private fun disconnect() {
        cancelTimers()
        webSocket?.close(1000, "service_stopped")
        webSocket = null
        client?.dispatcher?.executorService?.shutdown()
        client = null
        setStatus("disconnected")
    }

    private fun scheduleReconnect() {
        // Any pending reconnect is replaced, so at most one is queued.
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = Runnable {
            // Skips connecting if another path has already created a socket during the wait.
            if (webSocket == null) connect()
        }
        handler.postDelayed(reconnectRunnable!!, RECONNECT_MS)
    }

    /**
     * The loop is bound to the socket passed from onOpen. The first heartbeat goes out
     * HEARTBEAT_MS after the open.
     */
    private fun startHeartbeat(ws: WebSocket) {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = object : Runnable {
            override fun run() {
                val llmReady = llmManager?.state == LlmNodeManager.ModelState.LOADED
                val dlProgress = llmManager?.downloadProgress ?: 0
                val msg = JSONObject().apply {
                    put("type", "heartbeat")
                    put("wifi_connected", llmManager?.isOnWifi ?: true)
                    put("is_charging", llmManager?.isCharging ?: false)
                    put("free_ram_mb", getFreeRamMb())
                    put("llm_ready", llmReady)
                    put("llm_dl_progress", dlProgress)
                }
                val sent = ws.send(msg.toString())
                // The loop reposts itself only when send accepts the message. If send returns
                // false, heartbeats stop and recovery is left to onClosed or onFailure.
                if (sent) {
                    // Tenter l'init LLM si on a les conditions requises
                    llmManager?.let { mgr ->
                        if (mgr.isOnWifi && mgr.isCharging &&
                            mgr.state == LlmNodeManager.ModelState.NOT_DOWNLOADED
                        ) {
                            // Model preparation runs on a daemon thread, keeping that work off the
                            // main looper. The thread starts only while the state is
                            // NOT_DOWNLOADED.
                            Thread({ mgr.ensureReady(true, true) }, "llm-init").apply { isDaemon = true }.start()
                        }
                    }
                    handler.postDelayed(this, HEARTBEAT_MS)
                }
            }
        }
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_MS)
    }

    /**
     * Both runnables are nulled as well as removed, so later removeCallbacks calls have nothing
     * stale to act on.
     */
    private fun cancelTimers() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
        reconnectRunnable = null
    }

    // ─── WebSocket listener ───────────────────────────────────────────────────

    private inner class NodeWebSocketListener : WebSocketListener() {

        override fun onOpen(ws: WebSocket, response: Response) {
            val ramGb = getRamGb()
            // cpu_model is the device manufacturer plus model, not a processor name.
            val cpuModel = Build.MANUFACTURER + " " + Build.MODEL
            val llmReady = llmManager?.state == LlmNodeManager.ModelState.LOADED
            val handshake = JSONObject().apply {
                put("type", "handshake")
                put("node_uuid", nodeUuid)
                put("metadata", JSONObject().apply {
                    put("cpu_model", cpuModel)
                    put("ram_gb", ramGb)
                    put("country", "FR")
                    put("capabilities", JSONArray().apply {
                        put("chunk_text")
                        put("ngram_index")
                        put("extractive_summary")
                        // local_infer is advertised only if the model is already LOADED at
                        // handshake time. The capability list is sent only once per connection.
                        if (llmReady) put("local_infer")
                    })
                })
            }
            ws.send(handshake.toString())
            setStatus("connected")
            val llmLabel = if (llmReady) " · IA locale active" else ""
            updateNotif("Nœud P2P — connecté · contribue au réseau$llmLabel")
            startHeartbeat(ws)
            // Lancer l'init LLM en parallèle si les conditions sont réunies
            llmManager?.let { mgr ->
                val onWifi = mgr.isOnWifi
                val charging = mgr.isCharging
                if (onWifi && charging) {
                    // The Wi-Fi and charging values just checked are the ones passed to
                    // ensureReady.
                    Thread({ mgr.ensureReady(onWifi, charging) }, "llm-init").apply { isDaemon = true }.start()
                }
            }
        }

        override fun onMessage(ws: WebSocket, text: String) {
            try {
                val msg = JSONObject(text)
                // Unknown types are ignored. Malformed JSON is caught below and only logged.
                when (msg.optString("type")) {
                    "task" -> handleTask(ws, msg)
                    "heartbeat_ack" -> {
                        val llmState = llmManager?.state
                        if (llmState == LlmNodeManager.ModelState.LOADED) {
                            updateNotif("Nœud P2P — connecté · IA locale active")
                        } else if (llmState == LlmNodeManager.ModelState.DOWNLOADING) {
                            val pct = llmManager?.downloadProgress ?: 0
                            updateNotif("Nœud P2P — téléchargement modèle IA : $pct%")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "onMessage: ${e.message}")
            }
        }

        // Answers the server's close so that OkHttp reaches onClosed.
        override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }

        // Callbacks from a socket that is no longer the current one (closed by disconnect) change nothing.
        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            // Callbacks from a socket already replaced or dropped by disconnect leave the current
            // state alone.
            if (ws !== this@NodeForegroundService.webSocket) return
            this@NodeForegroundService.webSocket = null
            cancelTimers()
            // The status reads "connecting" during the reconnect wait, whereas onFailure reports
            // "error".
            setStatus("connecting")
            scheduleReconnect()
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WS failure: ${t.message}")
            if (ws !== this@NodeForegroundService.webSocket) return
            this@NodeForegroundService.webSocket = null
            cancelTimers()
            setStatus("error")
            updateNotif("Nœud P2P — reconnexion dans 15s…")
            scheduleReconnect()
        }
    }

    // ─── Traitement des tâches ────────────────────────────────────────────────

    private fun handleTask(ws: WebSocket, msg: JSONObject) {
        // Missing fields fall back to an empty string or an empty payload, so processTask always
        // runs.
        val taskType = msg.optString("task_type", "")
        val payload = msg.optJSONObject("payload") ?: JSONObject()
        val taskUuid = msg.optString("task_uuid", "")
        val t0 = System.currentTimeMillis()

        // Exceptions become an error result, so every task still gets a reply carrying its
        // task_uuid.
        val result = try {
            processTask(taskType, payload)
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: "erreur")
        }

        val out = JSONObject().apply {
            put("type", "task_result")
            put("task_uuid", taskUuid)
            put("result", result)
            put("elapsed_ms", System.currentTimeMillis() - t0)
        }
        ws.send(out.toString())
        // tasksProcessed counts replies sent, including error results.
        tasksProcessed++

        NodeServiceModule.emit(applicationContext, "NodeTaskDone", tasksProcessed)
    }

    private fun processTask(type: String, p: JSONObject): JSONObject {
        return when (type) {

        "embedding_preprocess" -> {
            val text = p.optString("text", "")
            // Lowercases the text, turns punctuation into spaces and collapses whitespace, e.g.
            // "Hello,  World!" becomes "hello world".
            val preprocessed = text.lowercase()
                .replace(Regex("[^\\w\\s]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            JSONObject().put("text", preprocessed)
        }

        "extractive_summary" -> {
            val text = p.optString("text", "")
            val maxSentences = p.optInt("max_sentences", 3)
            JSONObject().put("ok", true).put("summary", extractiveSummary(text, maxSentences))
        }

        "chunk_text" -> {
            val text = p.optString("text", "")
            val maxChars = p.optInt("max_chars", 400).coerceAtLeast(1)
            // max_chars is at least 1, and overlap is clamped to [0, maxChars-1] so chunkText
            // always moves forward. For example, max_chars 1 forces the overlap to 0.
            val overlapChars = p.optInt("overlap_chars", 50).coerceIn(0, maxChars - 1)
            val chunks = chunkText(text, maxChars, overlapChars)
            val arr = JSONArray().apply { chunks.forEach { put(it) } }
            JSONObject().put("ok", true).put("chunks", arr).put("count", chunks.size)
        }

        "ngram_index" -> {
            val text = p.optString("text", "")
            val n = p.optInt("n", 2).coerceAtLeast(1)
            val clean = text.lowercase().replace(Regex("[^\\w\\s]"), " ")
            // Only words longer than two characters are kept. An empty string from leading spaces
            // is dropped here too.
            val words = clean.split(Regex("\\s+")).filter { it.length > 2 }
            val ngrams = JSONArray().apply {
                // With n=2 and words [alpha, beta, gamma], i runs 0..1 and gives "alpha beta" and
                // "beta gamma". With fewer words than n the range is empty, so the count is 0.
                for (i in 0..(words.size - n)) put(words.subList(i, i + n).joinToString(" "))
            }
            JSONObject().put("ok", true).put("ngrams", ngrams).put("count", ngrams.length())
        }

        "local_infer" -> {
            val prompt = p.optString("prompt", "")
            // Returns early from processTask; the remaining branches yield their value
            // through the when expression.
            if (prompt.isBlank()) return JSONObject().put("ok", false).put("error", "prompt_vide")
            val mgr = llmManager
            // When no model is LOADED, the reply reports not_capable with the lowercased state
            // name and download progress instead of failing the task.
            if (mgr == null || mgr.state != LlmNodeManager.ModelState.LOADED) {
                return JSONObject().put("ok", false).put("not_capable", true)
                    .put("llm_state", mgr?.state?.name?.lowercase() ?: "not_init")
                    .put("dl_progress", mgr?.downloadProgress ?: 0)
            }
            val response = mgr.infer(prompt)
            if (response != null) JSONObject().put("ok", true).put("result", response)
            else JSONObject().put("ok", false).put("error", "inference_failed")
        }

        "tokenize" -> {
            // Filtering empty entries makes blank text count 0 rather than 1.
            val words = (p.optString("text", "").trim().split(Regex("\\s+"))).filter { it.isNotEmpty() }
            JSONObject().put("count", words.size)
        }
        "hash" -> {
            val text = p.optString("text", "")
            var h = 5381L
            // Starts at 5381 and multiplies by 31 per character, masked to 32 bits at each step.
            // "a" gives 5381*31+97 = 166908, formatted as "00028bfc".
            for (c in text) h = ((h * 31) + c.code.toLong()) and 0xFFFFFFFFL
            JSONObject().put("hash", h.toString(16).padStart(8, '0'))
        }
        "summarize" -> {
            val text = p.optString("text", "")
            val sentences = text.split(Regex("[.!?]+")).filter { it.trim().isNotEmpty() }
            // Three or more sentences are cut to the first and last. "A. B. C." splits to "A", "
            // B", " C", "" (the empty piece is filtered), giving "A. C.". Shorter text is returned
            // unchanged.
            val result = if (sentences.size > 2)
                "${sentences.first().trim()}. ${sentences.last().trim()}." else text
            JSONObject().put("summary", result)
        }
        "text_analysis" -> {
            val text = p.optString("text", "")
            val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Sentences are counted by splitting on runs of . ! or ?, so "Hi!! Ok." counts 2.
            val sentences = text.split(Regex("[.!?]+")).filter { it.trim().isNotEmpty() }
            JSONObject().put("word_count", words.size)
                .put("sentence_count", sentences.size)
                .put("char_count", text.length)
        }
        "echo" -> JSONObject().put("echo", p)
        else -> JSONObject().put("error", "type_inconnu:$type")
        }
    }

    // ─── Helpers métier ───────────────────────────────────────────────────────

    private fun chunkText(text: String, maxChars: Int, overlapChars: Int): List<String> {
        // Text that fits, including empty text, comes back as a single chunk.
        if (text.length <= maxChars) return listOf(text)
        val chunks = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            var end = minOf(i + maxChars, text.length)
            if (end < text.length) {
                val lastSpace = text.lastIndexOf(' ', end)
                // The cut moves back to the last space at or before end, but only if that space
                // lies past the middle of the window. Otherwise the cut is hard at maxChars.
                if (lastSpace > i + maxChars / 2) end = lastSpace
            }
            chunks.add(text.substring(i, end).trim())
            if (end == text.length) break
            // The next start steps back by the overlap but always advances by at least one. With
            // 400/50 and no spaces, chunks start at 0, 350, 700.
            i = maxOf(i + 1, end - overlapChars)
        }
        // Chunks that trim to nothing are dropped.
        return chunks.filter { it.isNotEmpty() }
    }

    private fun extractiveSummary(text: String, maxSentences: Int): String {
        val sentences = text.split(Regex("[.!?]+"))
            .map { it.trim() }
            .filter { it.length > 20 }
        // Only sentences longer than 20 characters are candidates. If there are no more than
        // maxSentences of them, the whole original text is returned unchanged.
        if (sentences.size <= maxSentences) return text

        // Score de chaque phrase par fréquence des mots du texte
        val wordFreq = mutableMapOf<String, Int>()
        // Frequencies are counted over the whole text, for words longer than three characters.
        text.lowercase().split(Regex("\\W+")).filter { it.length > 3 }
            .forEach { wordFreq[it] = (wordFreq[it] ?: 0) + 1 }

        val scored = sentences.map { sentence ->
            val score = sentence.lowercase().split(Regex("\\W+"))
                .filter { it.length > 3 }
                .sumOf { wordFreq[it] ?: 0 }
            score to sentence
        }
        // The highest scores are kept, then put back in text order by indexOf. The sentences are
        // joined with ". " and end with a period.
        return scored.sortedByDescending { it.first }
            .take(maxSentences)
            .sortedBy { sentences.indexOf(it.second) }
            .joinToString(". ") { it.second } + "."
    }

    // ─── Status & notif ───────────────────────────────────────────────────────

    private fun setStatus(status: String) {
        currentStatus = status
        // The field and the emitted event carry the same string, so readers of currentStatus and
        // listeners of NodeStatusChange see the same value.
        NodeServiceModule.emit(applicationContext, "NodeStatusChange", status)
    }

    private fun getRamGb(): Double {
        return try {
            val mi = ActivityManager.MemoryInfo()
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // Converts bytes to GB rounded to one decimal. 6,000,000,000 bytes is 5.587, times 10
            // rounds to 56, giving 5.6. Any exception yields 4.0.
            Math.round(mi.totalMem / (1024.0 * 1024.0 * 1024.0) * 10) / 10.0
        } catch (_: Exception) { 4.0 }
    }

    private fun getFreeRamMb(): Long {
        return try {
            val mi = ActivityManager.MemoryInfo()
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // Available memory in whole MiB, or 0 if the lookup throws.
            mi.availMem / (1024 * 1024)
        } catch (_: Exception) { 0L }
    }

    private fun createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "Nœud P2P Orbit",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Maintient la connexion au réseau distribué"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(ch)
        }
    }

    private fun buildNotif(text: String): Notification {
        // Tapping the action sends ACTION_STOP back to this service's onStartCommand.
        val stopIntent = PendingIntent.getService(this, 0,
            Intent(this, NodeForegroundService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Orbit Network")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Arrêter le nœud", stopIntent)
            .build()
    }

    /**
     * Reposting under NOTIF_ID replaces the foreground notification's text in place.
     */
    private fun updateNotif(text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, buildNotif(text))
    }
}
