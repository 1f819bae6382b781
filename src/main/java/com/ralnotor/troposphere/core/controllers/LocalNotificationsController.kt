/*
 * Keeps scheduled local alerts as a JSON array in private shared preferences and turns each one
 * into a delayed WorkManager job that posts a notification. handleAction dispatches "get" (read
 * the list, pruning expired entries), "schedule" (check, replace any entry with the same id, save,
 * enqueue unique work keyed by that id) and "cancel" (drop the entry and cancel its work). When
 * NotificationWorker runs, it posts to the channel created in init and then deletes its own entry.
 * Every read-modify-write of the stored list holds alertsLock.
 */
package com.ralnotor.troposphere.core.controllers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.LocalNotificationsController.Companion.PREF_NAME
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse

import java.util.concurrent.TimeUnit

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController(preferences = "local_notifications")
class LocalNotificationsController(navManager:NavigationManager) : BaseController<View>(navManager) {
    companion object {
        const val PREF_NAME = "local_notifications"
        /**
         * Used both as the channel id in createNotificationChannel and by the worker's
         * notification builder, so the two must stay equal.
         */
        private const val CHANNEL_NAME = "local_notifications"
    }

    @Throws(Exception::class)
    override fun init() {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val name = Config.getString("name")
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_NAME, name, importance)
        val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?,
                              listener: NavigationManager.ActionRequestListener?) {
        when (action) {
        "get" -> {
            // Passing true also deletes entries whose date has passed from storage before the
            // array is returned.
            val r = getAlerts(this, true)
            listener.setResponse(CacheResponse("get", r.getBytes(), 200, "application/json"))
        }
        "schedule" -> listener.setResponse(addAlertToList(this, params))
        "cancel" -> {
            removeAlertFromList(this, params.optString("id"))
            listener.setResponse(CacheResponse.OK)
        }
        }
    }

    private fun addAlertToList(context: Context,alert: JSONObject): CacheResponse {
        val timestamp = alert.optLong("date", -1)
        val push_notif = alert.optString("alert")
        // A missing date reads as -1 and is rejected; an empty or missing alert text is rejected
        // too.
        if (timestamp < 0 || TextUtils.isEmpty(push_notif))
            return CacheResponse.badRequestResponse()
        // The lock covers read, edit and write together, so a worker removing its entry in between
        // cannot be overwritten by a stale copy.
        val alerts = synchronized(alertsLock) {
            val alerts = getAlerts(this)
            val id = alert.getString("id")
            // Dropping the old entry keeps one stored entry per id, matching the REPLACE policy on
            // the unique work; the new alert is then appended at the end.
            for (i in 0 until alerts.size) {
                if (alerts.getJSONObject(i).getString("id") == id) {
                    alerts.removeAt(i)
                    break
                }
            }
            alerts.add(alert)
            prefs().edit {
                putString("data", alerts.toString())
            }
            alerts
        }
        // This second read happens after the lock is released, so it may already reflect other
        // threads' changes.
        logf("added: $alerts, read -> ${getAlerts(this)}")
        launchAlert(context,alert)
        return CacheResponse.okResponse()
    }

    private fun launchAlert(context: Context,alert: JSONObject) {
        val id = alert.getString("id") ?: return
        val data = workDataOf(
            "alert" to alert.getString("alert"),
            "id" to id,
            "show_in_foreground" to alert.optBoolean("show_in_foreground")
        )
        // "date" is in seconds, the delay in milliseconds
        val timeDiff = alert.getLong("date") * 1000 - System.currentTimeMillis()
        val workRequest = OneTimeWorkRequestBuilder<NotificationWorker>()
                .setInputData(data)
                .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                .build()
        val workManager = WorkManager.getInstance(context)
        // REPLACE cancels any pending job with the same id, so rescheduling an id moves its fire
        // time rather than adding a second notification.
        workManager.enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, workRequest)
    }

    class NotificationWorker(appContext: Context, workerParams: WorkerParameters)
        :  Worker(appContext, workerParams) {

        override fun doWork(): Result {
            val showInForeground = inputData.getBoolean("show_in_foreground", false)
            // In this case the worker ends without notifying and without removing the entry, which
            // then stays stored until "get" prunes it as expired.
            if (BaseApp.getInstance().isTropoActivityInForeground() && !showInForeground) return Result.success()
            val context = applicationContext
            // The icon is looked up by resource name at run time, so the app has to ship a
            // drawable named "notification".
            val icon = context.resources.getIdentifier("notification", "drawable", context.packageName);
            // each alert has its own notification and tap intent, so alerts that fire together keep theirs
            val notificationId = inputData.getString("id").hashCode()
            val openMainActivityIntent = Intent(context, Utils.getMainActivityClass(context)).apply {
                putExtra("notification_message", inputData.getString("alert"))
                // Every input value (alert, id, show_in_foreground) is copied as an extra for the
                // activity that a tap opens.
                inputData.keyValueMap.let {
                    putExtras(bundleOf(*it.toList().toTypedArray()))
                }
            }
            // FLAG_UPDATE_CURRENT refreshes the extras when a pending intent with the same request
            // code already exists.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                openMainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_NAME)
                .setSmallIcon(icon)
                .setContentTitle(inputData.getString("alert"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
            // Deletes the fired alert from storage and cancels its unique work name.
            removeAlertFromList(context,inputData.getString("id") ?: "local")
            return Result.success()
        }
    }
}

/** Held while the stored list is read, changed and written: the controller and the alerts' workers run on their own threads. */
internal val alertsLock = Any()

/**
 * JVM monitors are reentrant, so callers that already hold alertsLock can call this safely; a
 * missing key reads as an empty array.
 */
internal fun getAlerts(context: Context, removeExpired: Boolean = false): JSONArray {
    synchronized(alertsLock) {
        val alerts = JSONArray(context.prefs().getString("data", "[]"))
        return if (removeExpired) removeExpired(context,alerts) else alerts
    }
}

/**
 * Only the first match is removed, and storage is written only when a match exists;
 * cancelUniqueWork runs outside the lock whether or not one matched.
 */
internal fun removeAlertFromList(context: Context,id: String) {
    synchronized(alertsLock) {
        val alerts = getAlerts(context)
        for (i in 0 until alerts.size) {
            if (alerts.getJSONObject(i).getString("id") == id) {
                alerts.removeAt(i)
                context.prefs().edit {
                    putString("data", alerts.toString())
                }
                break
            }
        }
    }
    WorkManager.getInstance(context).cancelUniqueWork(id)
}

private fun removeExpired(context: Context,alerts:JSONArray):JSONArray {
    if (alerts.size == 0) return alerts
    // Alert dates are in seconds, so the clock is divided down: a date of 100 with now at 150
    // counts as expired.
    val now = System.currentTimeMillis() / 1000
    val expired = JSONArray()
    // Expired entries are gathered into a separate array first and removed afterwards, so the loop
    // never modifies the array it walks.
    for (alert in alerts.toJSONList()) {
        if (alert.getLong("date") < now) {
            expired.add(alert)
        }
    }
    // Storage is rewritten only when something was actually dropped.
    if (!expired.isEmpty()) {
        alerts.removeAll(expired)
        context.prefs().edit {
            putString("data", alerts.toString())
        }
    }
    return alerts
}

private fun Context.prefs(): SharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
