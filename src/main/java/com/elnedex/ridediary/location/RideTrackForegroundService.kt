/*
 * Keeps a location-type foreground service with an ongoing notification alive for the length of a
 * recording. Callers use start and stop from the companion, which also holds the running instance
 * and a draft-recovery flag that onStartCommand reads. A start with a null intent is a system
 * restart: it is kept only when setDraftRecoveryInProgress(true) was called before it arrives, and
 * a later call with false stops it. Instances started through start are never stopped by that
 * flag.
 */
package com.elnedex.ridediary.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.elnedex.ridediary.R

/**
 * Keeps the process in the foreground while a ride is recorded, so location updates continue with
 * the app in the background. When the system restarts the service without an intent (the app was
 * killed mid-ride), it stays only while the app is recovering the saved draft and stops once that
 * recovery ends.
 */
class RideTrackForegroundService : Service() {
    /**
     * True when this instance came from a null-intent restart; setDraftRecoveryInProgress reads it
     * to decide whether ending recovery stops the service.
     */
    private var restartedWithoutIntent = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any early stop because a service started with startForegroundService must
        // call startForeground promptly, even when it then stops at once.
        startInForeground()
        if (intent == null && !draftRecoveryInProgress) {
            stopSelf()
            return START_NOT_STICKY
        }
        restartedWithoutIntent = intent == null
        // Published so setDraftRecoveryInProgress can reach this instance from the companion.
        running = this
        // START_STICKY asks the system to recreate the service after the process is killed, which
        // produces the null-intent case handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clears the reference only when it still points here, so a newer instance's registration
        // is not erased.
        if (running === this) running = null
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.recording_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.recording_notification_title))
            .setContentText(getString(R.string.recording_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        // From Android Q the location foreground type is passed, matching the location work this
        // service keeps alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "ride_recording"
        private const val NOTIFICATION_ID = 1001

        @Volatile
        private var draftRecoveryInProgress = false
        @Volatile
        private var running: RideTrackForegroundService? = null

        fun setDraftRecoveryInProgress(inProgress: Boolean) {
            draftRecoveryInProgress = inProgress
            val service = running
            // Only an instance restarted without an intent is stopped here; one started through
            // start keeps running until stop.
            if (!inProgress && service != null && service.restartedWithoutIntent) {
                service.stopSelf()
            }
        }

        fun start(context: Context) {
            context.startForegroundService(Intent(context, RideTrackForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RideTrackForegroundService::class.java))
        }
    }
}
