/*
 * Robolectric tests of app start-up. Launching MainActivity must apply AppTheme and start the
 * React host with the NodeService module registered and an active context. A configuration change
 * on MainApplication must also reach Expo's lifecycle dispatcher. A second test reads the update
 * job that app creation leaves pending and checks its constraints and service. A third overrides
 * Build.VERSION.SDK_INT by reflection to compare back press on Android 11 with a newer release.
 */
package com.velredor.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsWithThemeAndRegistersNodeServiceModule() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as MainApplication
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        assertTrue(app.reactHost.getNativeModule("NodeService") is NodeServiceModule)
        // The context exists only after ReactHost.start, which the activity delegate calls from
        // onCreate, so the !! depends on setup() having run.
        assertTrue(app.reactHost.currentReactContext!!.hasActiveReactInstance())

        val config = Configuration(app.resources.configuration)
        // The dispatcher keeps the last configuration handed to it, so the equality shows
        // MainApplication forwarded this one.
        app.onConfigurationChanged(config)
        assertEquals(config, ApplicationLifecycleDispatcher.configuration)
    }

    @Test
    fun updateJobIsPendingOnUnmeteredNetworkWhileCharging() {
        val app = RuntimeEnvironment.getApplication()
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
            .getPendingJob(UpdateScheduler.JOB_ID)!!
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        assertTrue(job.isRequireCharging)
        assertTrue(job.isPeriodic)
        assertEquals(UpdateJobService::class.java.name, job.service.className)
    }

    @Test
    fun backPressMovesTaskBackUpToAndroid11ElseFinishes() {
        val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Build.VERSION_CODES.R is API 30. The finally block sets SDK_INT to 35 even if
        // onBackPressed throws, so the second activity below runs on the newer branch.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            old.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertTrue(shadowOf(old).isTaskMovedToBack)
        assertFalse(old.isFinishing)

        val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        current.onBackPressed()
        assertFalse(shadowOf(current).isTaskMovedToBack)
        assertTrue(current.isFinishing)
    }
}
