// Stand-in for the node server, a server that commands other machines and is not rebuilt here:
// OkHttp's MockWebServer on 127.0.0.1. On the WebSocket it prints what it receives, sends the
// tasks after each handshake, acks heartbeats and sends again, once a heartbeat says llm_ready,
// the tasks that came back not_capable. Over HTTP it serves the model info and the model file.
package com.velredor.app

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class NodeServerStandIn(private val tasks: List<String>, private val model: File?) : Dispatcher() {
    private val server = MockWebServer()
    private val tasksByUuid = tasks.associateBy { JSONObject(it).getString("task_uuid") }
    private val notCapable = ConcurrentHashMap.newKeySet<String>()
    val received = LinkedBlockingQueue<JSONObject>()
    val results = ConcurrentHashMap<String, JSONObject>()
    val httpPaths = CopyOnWriteArrayList<String?>()
    @Volatile var socket: WebSocket? = null

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val wsUrl = server.url("/node/connect").toString().replaceFirst("http", "ws")
    val modelInfoUrl = server.url("/node/model-info").toString()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path.also { httpPaths += it }) {
        "/node/connect" -> MockResponse().withWebSocketUpgrade(listener)
        "/node/model-info" -> MockResponse().setBody(JSONObject().put("url", server.url("/model").toString()).toString())
        "/model" -> if (model == null) MockResponse().setResponseCode(404) else MockResponse().setBody(Buffer().write(model.readBytes()))
        else -> MockResponse().setResponseCode(404)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            println("server <- $text")
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "handshake" -> tasks.forEach { webSocket.send(it) }
                "heartbeat" -> {
                    webSocket.send(JSONObject().put("type", "heartbeat_ack").toString())
                    if (msg.optBoolean("llm_ready")) notCapable.toList().forEach {
                        if (notCapable.remove(it)) webSocket.send(tasksByUuid.getValue(it))
                    }
                }
                "task_result" -> {
                    val uuid = msg.getString("task_uuid")
                    val result = msg.getJSONObject("result")
                    results[uuid] = result
                    if (result.optBoolean("not_capable")) notCapable.add(uuid)
                }
            }
            received.add(msg)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    /** The next message of that type that the node sent, waiting up to 10 s. */
    fun next(type: String): JSONObject? {
        while (true) {
            val msg = received.poll(10, java.util.concurrent.TimeUnit.SECONDS) ?: return null
            if (msg.optString("type") == type) return msg
        }
    }

    fun stop() = server.shutdown()
}
