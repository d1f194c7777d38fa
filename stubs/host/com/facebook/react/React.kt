// Stand-in for React Native's host (com.facebook.react), which runs the app's JS on native
// libraries that no JVM here loads. Only the members the app calls; the host keeps its packages
// and, once started, their native modules by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The autolinked packages: none in this project. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; there are none to load here. */
  fun loadReactNative(context: Context) {}
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val modules = LinkedHashMap<String, NativeModule>()
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** Starts the instance once: creates the context and every package's native modules. */
  fun start(appKey: String?) {
    if (currentReactContext != null) return
    val ctx = ReactApplicationContext(context)
    packages.forEach { p -> p.createNativeModules(ctx).forEach { modules[it.getName()] = it } }
    currentReactContext = ctx.also { it.active = true }
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start(mainComponentName)
  }
}
