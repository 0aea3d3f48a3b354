/*
 * Arms one wake-up alarm at DrawEngine's next slot, which broadcasts to DrawAlarmReceiver. It is
 * called on activity start and again after each receiver run. A fixed request code together with
 * FLAG_UPDATE_CURRENT means each call replaces the pending alarm rather than adding another one.
 */
package com.example.humantechnology.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.humantechnology.data.DrawEngine

object DrawAlarmScheduler {

    // 在 DrawEngine 给出的下一个开奖时间点安排闹钟。
    fun schedule(context: Context) {
        val appContext = context.applicationContext
        // If the alarm service cannot be obtained, the method returns without scheduling anything.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return

        val nextSlot = DrawEngine.nextSlot(System.currentTimeMillis())
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            Intent(appContext, DrawAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            // Below Android 12, exact alarms need no grant. From Android 12 on,
            // canScheduleExactAlarms reports whether the app may set them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                // 精确闹钟：在 doze/省电模式下也能按点送达。
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    nextSlot,
                    pendingIntent
                )
            } else {
                // 未授权精确闹钟时降级为普通 setAndAllowWhileIdle。
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSlot, pendingIntent)
            }
        } catch (_: SecurityException) {
            // If the exact call is refused with a SecurityException, the alarm is still set
            // inexactly for the same slot.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSlot, pendingIntent)
        }
    }

    private const val REQUEST_CODE = 23070
}
