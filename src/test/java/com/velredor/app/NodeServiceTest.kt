/*
 * Robolectric tests of NodeForegroundService driven through the module. start turns (type,
 * payload) pairs into task messages, calls the module's start and runs deliverStart. Each test
 * then reads the server's received messages, taking them by type with next. The tests cover the
 * handshake and stored uuid, one worked answer per task type, heartbeats after advance(30),
 * reconnection after the server closes the socket, and stopping. tasksProcessed and currentStatus
 * are static on NodeForegroundService and persist across tests.
 */
package com.velredor.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {
    private lateinit var node: NodeHost

    /**
     * Each pair's position gives its uuid, so the first is t0. The host gets no model and reports
     * neither wifi nor charging.
     */
    private fun start(vararg tasks: Pair<String, JSONObject>) {
        node = NodeHost(tasks.mapIndexed { i, (type, payload) ->
            JSONObject().put("type", "task").put("task_uuid", "t$i").put("task_type", type).put("payload", payload).toString()
        }, null, wifiAndCharging = false)
        node.call(node.module::start)
        node.deliverStart()
    }

    /**
     * This reads count results in arrival order but keys them by uuid, so the checks do not depend
     * on which task finishes first. Every result must carry elapsed_ms.
     */
    private fun results(count: Int) = (0 until count).associate {
        val msg = node.server.next("task_result")!!
        assertTrue(msg.has("elapsed_ms"))
        msg.getString("task_uuid") to msg.getJSONObject("result")
    }

    @After
    fun tearDown() {
        node.service?.destroy()
        node.server.stop()
    }

    @Test
    fun startSendsHandshakeWithStableUuidAndReportsStatus() {
        start()
        val handshake = node.server.next("handshake")!!
        val uuid = node.app.getSharedPreferences(NodeForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(NodeForegroundService.KEY_UUID, null)
        // The uuid comes from shared preferences, so the handshake must send the stored value.
        assertEquals(uuid, handshake.getString("node_uuid"))
        val metadata = handshake.getJSONObject("metadata")
        assertEquals("FR", metadata.getString("country"))
        assertTrue(metadata.has("cpu_model") && metadata.has("ram_gb"))
        // The capabilities are compared as a JSON string, so their order counts too.
        assertEquals(JSONArray(listOf("chunk_text", "ngram_index", "extractive_summary")).toString(),
            metadata.getJSONArray("capabilities").toString())
        node.waitFor { node.events.size == 2 }
        assertEquals(listOf("connecting", "connected"), node.events.filter { it.first == "NodeStatusChange" }.map { it.second })
        // The expected count is read from the static counter, because earlier tests may have
        // raised it.
        assertEquals(mapOf("status" to "connected", "nodeUuid" to uuid, "tasksProcessed" to NodeForegroundService.tasksProcessed),
            node.call(node.module::getStatus))
    }

    @Test
    fun tasksAreAnsweredByType() {
        val long = "The network sends tasks to nodes. Each node reads short texts today. " +
            "Nodes return the results to the network. The server merges results from nodes."
        // Only the growth from this baseline is checked, since the static counter keeps counting
        // across tests.
        val done = NodeForegroundService.tasksProcessed
        start(
            "embedding_preprocess" to JSONObject().put("text", "Hello, World!  Ok"),
            "extractive_summary" to JSONObject().put("text", long).put("max_sentences", 2),
            "extractive_summary" to JSONObject().put("text", "Court. Bref.").put("max_sentences", 2),
            "chunk_text" to JSONObject().put("text", "un deux trois quatre cinq six").put("max_chars", 12).put("overlap_chars", 2),
            "ngram_index" to JSONObject().put("text", "Le chat noir mange une souris, le chat dort."),
            "ngram_index" to JSONObject().put("text", "chat noir").put("n", 3),
            "tokenize" to JSONObject().put("text", "  un  deux trois "),
            "hash" to JSONObject().put("text", "a"),
            "summarize" to JSONObject().put("text", "Un. Deux. Trois."),
            "summarize" to JSONObject().put("text", "Un. Deux."),
            "text_analysis" to JSONObject().put("text", "Bonjour. Ça va?"),
            "echo" to JSONObject().put("k", 1),
            "inconnu" to JSONObject(),
            "extractive_summary" to JSONObject().put("text", long).put("max_sentences", -1),
            "local_infer" to JSONObject().put("prompt", "bonjour"),
            "local_infer" to JSONObject().put("prompt", "  "),
        )
        val r = results(16)
        // The text is lower-cased, punctuation is dropped and the double space collapses to one.
        assertEquals("hello world ok", r["t0"]!!.getString("text"))
        assertEquals("Nodes return the results to the network. The server merges results from nodes.", r["t1"]!!.getString("summary"))
        assertEquals("Court. Bref.", r["t2"]!!.getString("summary"))
        // Each chunk holds whole words up to 12 characters, and the next chunk begins with the
        // previous chunk's last two characters. For example, "un deux" ends in "ux", which opens
        // "ux trois".
        assertEquals("""["un deux","ux trois","is quatre","re cinq six"]""", r["t3"]!!.getJSONArray("chunks").toString())
        // The default is word pairs. "le" appears in no pair, so "souris" pairs with "chat" across
        // the comma.
        assertEquals("""["chat noir","noir mange","mange une","une souris","souris chat","chat dort"]""", r["t4"]!!.getJSONArray("ngrams").toString())
        // With n = 3, a two-word text gives a count of 0 rather than an error.
        assertEquals(0, r["t5"]!!.getInt("count"))
        // Leading, trailing and repeated spaces yield no empty tokens.
        assertEquals(3, r["t6"]!!.getInt("count"))
        assertEquals("00028bfc", r["t7"]!!.getString("hash"))
        // With three sentences the middle one is dropped, while t9's two sentences are both kept.
        assertEquals("Un. Trois.", r["t8"]!!.getString("summary"))
        assertEquals("Un. Deux.", r["t9"]!!.getString("summary"))
        // char_count 15 is the full length, spaces and punctuation included.
        assertEquals("""{"word_count":3,"sentence_count":2,"char_count":15}""", r["t10"].toString())
        assertEquals("""{"echo":{"k":1}}""", r["t11"].toString())
        // An unknown type still gets a result naming it and counts as processed.
        assertEquals("type_inconnu:inconnu", r["t12"]!!.getString("error"))
        assertTrue(r["t13"]!!.getString("error").isNotEmpty())
        assertEquals("""{"ok":false,"not_capable":true,"llm_state":"not_downloaded","dl_progress":0}""", r["t14"].toString())
        // A blank prompt gets no not_capable fields, so the emptiness check answers before the
        // model state is consulted.
        assertEquals("""{"ok":false,"error":"prompt_vide"}""", r["t15"].toString())
        // The 18 events are the two status changes plus one NodeTaskDone per task.
        node.waitFor { node.events.size == 18 }
        assertEquals(done + 16, NodeForegroundService.tasksProcessed)
        assertEquals(16, node.events.count { it.first == "NodeTaskDone" })
    }

    @Test
    fun heartbeatEvery30sIsAcked() {
        start()
        node.server.next("handshake")
        node.advance(30)
        val heartbeat = node.server.next("heartbeat")!!
        assertEquals(false, heartbeat.get("wifi_connected"))
        assertEquals(false, heartbeat.get("is_charging"))
        assertEquals(false, heartbeat.get("llm_ready"))
        assertEquals(0, heartbeat.getInt("llm_dl_progress"))
        assertTrue(heartbeat.has("free_ram_mb"))
        node.advance(30)
        // A second period must bring another heartbeat, so heartbeats repeat.
        assertTrue(node.server.next("heartbeat") != null)
    }

    @Test
    fun reconnectsAfterServerClosesTheSocket() {
        start()
        val uuid = node.server.next("handshake")!!.getString("node_uuid")
        // 1001 is the WebSocket going-away close code.
        node.server.socket!!.close(1001, "going away")
        node.waitFor { NodeForegroundService.currentStatus == "connecting" }
        assertEquals("connecting", NodeForegroundService.currentStatus)
        node.advance(15)
        // The reconnect handshake must reuse the stored uuid.
        assertEquals(uuid, node.server.next("handshake")!!.getString("node_uuid"))
        node.waitFor { NodeForegroundService.currentStatus == "connected" }
        assertEquals("connected", NodeForegroundService.currentStatus)
    }

    @Test
    fun stopDisconnectsAndStaysStopped() {
        start()
        node.server.next("handshake")
        val service = node.service!!.get()
        assertEquals(NodeForegroundService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        // The notification's first action must carry ACTION_STOP to the service itself.
        val stopAction = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        assertEquals(NodeForegroundService.ACTION_STOP, stopAction.action)
        assertEquals(NodeForegroundService::class.java.name, stopAction.component!!.className)
        node.call(node.module::stop)
        node.deliverStart()
        assertEquals("disconnected", NodeForegroundService.currentStatus)
        node.advance(30)
        // Two periods pass without a reconnect.
        node.advance(30)
        assertEquals("disconnected", NodeForegroundService.currentStatus)
        // next already took the first handshake out of received, so any handshake found here was
        // sent after stop.
        assertNull(node.server.received.firstOrNull { it.optString("type") == "handshake" })
    }
}
