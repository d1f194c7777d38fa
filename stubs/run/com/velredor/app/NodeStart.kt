// The start: plays the host's part under Robolectric (Android here) and the app's JS against the
// node server's stand-in. Run it as README says: mvn test -Dtest=NodeStart -Dtasks=FILE [-Dmodel=FILE]
package com.velredor.app

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import com.facebook.react.bridge.Promise
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: what Android and the app's JS do around the node. */
class NodeHost(tasks: List<String>, model: File?, wifiAndCharging: Boolean) {
    val server = NodeServerStandIn(tasks, model)
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val activity: MainActivity
    val module: NodeServiceModule
    var service: ServiceController<NodeForegroundService>? = null
    private var startId = 0

    init {
        app.getSharedPreferences(NodeForegroundService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(NodeForegroundService.KEY_WS_URL, server.wsUrl)
            .putString(LlmNodeManager.KEY_MODEL_INFO_URL, server.modelInfoUrl).commit()
        setDevice(wifiAndCharging, wifiAndCharging)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = app.reactHost
        module = host.getNativeModule("NodeService") as NodeServiceModule
        host.currentReactContext!!.addEventListener { name, data -> println("JS event $name: $data"); events += name to data }
    }

    /** The device's network (Wi-Fi or cellular) and battery, through Robolectric's shadows. */
    fun setDevice(wifi: Boolean, charging: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(charging)
    }

    /** Calls a module method as the JS does and gives what its promise got. */
    fun call(method: (Promise) -> Unit): Any? {
        var answer: Any? = null
        method(object : Promise {
            override fun resolve(value: Any?) { answer = value }
            override fun reject(code: String, message: String?) { answer = "$code: $message" }
        })
        return answer
    }

    /** Android's part: builds the service whose start was recorded, delivers the command, and destroys it once it stopped itself. */
    fun deliverStart() {
        val intent = shadowOf(app).nextStartedService ?: return
        val controller = service ?: Robolectric.buildService(NodeForegroundService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
        if (shadowOf(controller.get()).isStoppedBySelf) controller.destroy()
    }

    /** Lets the network answer, moves Android's clock on, and lets it answer again. */
    fun advance(seconds: Long) {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Thread.sleep(300)
    }

    /** Waits up to 5 s for what another thread does. */
    fun waitFor(condition: () -> Boolean) {
        for (i in 1..50) if (condition()) return else Thread.sleep(100)
    }

    fun notificationText(): Any? = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .firstOrNull { it.id == NodeForegroundService.NOTIF_ID }?.notification?.extras?.getCharSequence("android.text")
}

@RunWith(RobolectricTestRunner::class)
class NodeStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val tasks = File(System.getProperty("tasks")).readLines().filter { it.isNotBlank() }
        val model = System.getProperty("model")?.takeIf { it.isNotEmpty() }?.let(::File)
        val node = NodeHost(tasks, model, wifiAndCharging = model != null)
        println("start: ${node.call(node.module::start)}")
        node.deliverStart()
        val uuids = tasks.map { org.json.JSONObject(it).getString("task_uuid") }
        for (round in 1..20) {
            node.advance(30)
            val heartbeats = node.server.received.count { it.optString("type") == "heartbeat" }
            val answers = uuids.map { node.server.results[it] }
            if (heartbeats > 0 && answers.all { it != null && (model == null || !it.optBoolean("not_capable")) }) break
        }
        println("status: ${node.call(node.module::getStatus)}")
        println("notification: ${node.notificationText()}")
        println("stop: ${node.call(node.module::stop)}")
        node.deliverStart()
        node.advance(30)
        println("status after stop: ${node.call(node.module::getStatus)}")
        node.activity.onBackPressed()
        println("back press: finishing=${node.activity.isFinishing}, task moved back=${shadowOf(node.activity).isTaskMovedToBack}")
        node.server.stop()
    }
}
