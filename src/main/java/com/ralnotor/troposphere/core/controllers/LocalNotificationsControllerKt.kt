@file:JvmName("LocalNotificationsControllerKt")

package com.ralnotor.troposphere.core.controllers

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.work.WorkManager

import com.ralnotor.troposphere.core.controllers.LocalNotificationsController.Companion.PREF_NAME

import org.jsonmap.JSONArray

/** Held while the stored list is read, changed and written: the controller and the alerts' workers run on their own threads. */
internal val alertsLock = Any()

internal fun getAlerts(context: Context, removeExpired: Boolean = false): JSONArray {
    synchronized(alertsLock) {
        val alerts = JSONArray(context.prefs().getString("data", "[]"))
        return if (removeExpired) removeExpired(context,alerts) else alerts
    }
}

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
    val now = System.currentTimeMillis() / 1000
    val expired = JSONArray()
    for (alert in alerts.toJSONList()) {
        if (alert.getLong("date") < now) {
            expired.add(alert)
        }
    }
    if (!expired.isEmpty()) {
        alerts.removeAll(expired)
        context.prefs().edit {
            putString("data", alerts.toString())
        }
    }
    return alerts
}

private fun Context.prefs(): SharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
