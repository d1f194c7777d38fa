/*
 * Exposes the NodeService native module to JavaScript. start and stop send intents to
 * NodeForegroundService and resolve with ok, or reject with START_ERROR or STOP_ERROR when the
 * call throws. getStatus copies that service's static fields into a map. emit pushes events to
 * JavaScript through the most recently created module instance.
 */
package com.velredor.app

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Module React Native — démarre/arrête le service de nœud P2P.
 */
class NodeServiceModule(private val reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "NodeService"

    // ── Démarrer le nœud ──────────────────────────────────
    @ReactMethod
    fun start(promise: Promise) {
        try {
            val intent = Intent(reactContext, NodeForegroundService::class.java)
            // From API 26, starting a service that will run in the foreground goes through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
            promise.resolve("ok")
        } catch (e: Exception) {
            promise.reject("START_ERROR", e.message)
        }
    }

    // ── Arrêter le nœud ───────────────────────────────────
    @ReactMethod
    fun stop(promise: Promise) {
        try {
            val intent = Intent(reactContext, NodeForegroundService::class.java).apply {
                action = NodeForegroundService.ACTION_STOP
            }
            // The stop request is an intent carrying ACTION_STOP sent with startService, so the
            // running service receives it as a start command instead of being stopped directly.
            reactContext.startService(intent)
            promise.resolve("ok")
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message)
        }
    }

    // ── Lire le statut actuel ─────────────────────────────
    @ReactMethod
    fun getStatus(promise: Promise) {
        val map = Arguments.createMap()
        // All three values are read directly from static fields, so this call never rejects.
        map.putString("status", NodeForegroundService.currentStatus)
        map.putString("nodeUuid", NodeForegroundService.nodeUuidStatic)
        map.putInt("tasksProcessed", NodeForegroundService.tasksProcessed)
        promise.resolve(map)
    }

    // ── Envoyer des events vers JS (statut, tâches) ───────
    companion object {
        /**
         * Set in init, so the last module constructed wins; it stays null until a module is
         * created.
         */
        private var instance: NodeServiceModule? = null

        /**
         * Silently drops the event when no module exists, when the React instance is inactive, or
         * when emitting throws.
         */
        fun emit(context: Context, event: String, data: Any) {
            instance?.let { mod ->
                try {
                    if (mod.reactContext.hasActiveReactInstance()) {
                        mod.reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(event, data)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    init { instance = this }

    // Requis par l'émetteur d'événements React Native
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}
}
