// Stand-in for React Native's bridge: native modules, their context, promises and maps. Events
// emitted through RCTDeviceEventEmitter reach the listeners registered on the context.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
}

object Arguments {
  fun createMap() = WritableMap()
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal var active = false
  private val listeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) = listeners.forEach { it(eventName, data) }
  }

  fun hasActiveReactInstance() = active

  fun addEventListener(listener: (String, Any?) -> Unit) { listeners += listener }

  /**
   * getJSModule casts one local emitter that calls the added listeners, so types other than
   * RCTDeviceEventEmitter throw ClassCastException, unlike React Native's JavaScript module
   * proxies.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(emitter)
}
