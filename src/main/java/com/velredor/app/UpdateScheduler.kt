package com.velredor.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Planifie la mise à jour du modèle local : une tâche périodique, en Wi-Fi (réseau non facturé)
 * et en charge, comme LlmNodeManager l'exige pour télécharger.
 */
object UpdateScheduler {
    const val JOB_ID = 4201

    /** Schedules the job once; scheduling it again at each app start would restart its period. */
    fun schedule(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresCharging(true)
            .setPeriodic(TimeUnit.HOURS.toMillis(24))
            .build()
        scheduler.schedule(job)
    }
}

class UpdateJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val mgr = LlmNodeManager(applicationContext)
        mgr.ensureReady(mgr.isOnWifi, mgr.isCharging)
        return false
    }

    override fun onStopJob(params: JobParameters?) = false
}
