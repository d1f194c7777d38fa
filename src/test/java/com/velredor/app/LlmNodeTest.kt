/*
 * Robolectric tests of the local model path, run through a NodeHost whose server records received
 * messages, task results and HTTP paths. The first test sends a local_infer task before any model
 * exists and expects not_capable first. It then advances in 30-unit steps until the answer arrives
 * and checks the downloaded bytes, request paths, heartbeat and notification. The second runs
 * UpdateJobService under three wifi and charging combinations, and only the last one may download.
 * The third serves no model and expects an error with no file left behind.
 */
package com.velredor.app

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlmNodeTest {
    /**
     * 300,000 bytes of varying values, so assertArrayEquals catches a truncated or reordered
     * download.
     */
    private val model = File.createTempFile("model", ".bin").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    private lateinit var node: NodeHost
    /**
     * This is a getter rather than a stored value, because node is lateinit and assigned only
     * inside each test.
     */
    private val modelFile get() = File(node.app.filesDir, LlmNodeManager.MODEL_FILENAME)

    @After
    fun tearDown() {
        // The second and third tests never start the service, hence the null check.
        node.service?.destroy()
        node.server.stop()
        model.delete()
    }

    @Test
    fun localInferIsAnsweredOnceTheModelIsDownloadedAndLoaded() {
        val task = JSONObject().put("type", "task").put("task_uuid", "t0").put("task_type", "local_infer")
            .put("payload", JSONObject().put("prompt", "bonjour le réseau"))
        node = NodeHost(listOf(task.toString()), model, wifiAndCharging = true)
        node.call(node.module::start)
        node.deliverStart()
        assertTrue(node.server.next("task_result")!!.getJSONObject("result").getBoolean("not_capable"))
        // The loop gives at most ten rounds of advance(30). A later answer for t0 must replace the
        // stored not_capable entry for the loop to stop.
        for (i in 1..10) if (node.server.results["t0"]!!.optBoolean("not_capable")) node.advance(30)
        // This is the stub engine's output, the model file name followed by the prompt words
        // reversed, with its trailing end-of-turn marker stripped.
        assertEquals("""{"ok":true,"result":"(elise_llm_model.bin) réseau le bonjour"}""", node.server.results["t0"].toString())
        assertArrayEquals(model.readBytes(), modelFile.readBytes())
        // Exactly one connect, one model-info request and one download, so a retry or a second
        // download would fail the test.
        assertEquals(listOf("/node/connect", "/node/model-info", "/model"), node.server.httpPaths)
        val heartbeat = node.server.received.last { it.optString("type") == "heartbeat" }
        assertTrue(heartbeat.getBoolean("llm_ready"))
        assertEquals(100, heartbeat.getInt("llm_dl_progress"))
        assertEquals("Nœud P2P — connecté · IA locale active", node.notificationText())
    }

    @Test
    fun updateJobFetchesTheModelOnlyOnWifiWhileCharging() {
        node = NodeHost(emptyList(), model, wifiAndCharging = false)
        // Only the third pair has both wifi and charging, so only it should lead to the two
        // requests checked below.
        for ((wifi, charging) in listOf(true to false, false to true, true to true)) {
            node.setDevice(wifi, charging)
            Robolectric.buildService(UpdateJobService::class.java).create().get().onStartJob(null)
        }
        // ensureReady returns before the download ends, so the test waits for the file.
        node.waitFor { modelFile.exists() }
        assertEquals(listOf("/node/model-info", "/model"), node.server.httpPaths)
        assertArrayEquals(model.readBytes(), modelFile.readBytes())
    }

    @Test
    fun failedDownloadEndsInErrorWithoutPartialFile() {
        node = NodeHost(emptyList(), null, wifiAndCharging = true)
        val mgr = LlmNodeManager(node.app)
        mgr.ensureReady(true, true)
        node.waitFor { mgr.state != LlmNodeManager.ModelState.DOWNLOADING }
        // After the failure the progress and size stay at 0 and no model is reported as
        // downloaded.
        assertEquals("""{"state":"error","download_progress":0,"model_downloaded":false,"model_size_mb":0}""", mgr.getStatus().toString())
        assertEquals(listOf("/node/model-info", "/model"), node.server.httpPaths)
        assertFalse(modelFile.exists() || File(node.app.filesDir, "${LlmNodeManager.MODEL_FILENAME}.tmp").exists())
    }
}
