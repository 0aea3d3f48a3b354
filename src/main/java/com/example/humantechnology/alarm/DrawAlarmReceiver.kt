/*
 * Receives the draw alarm, settles every draw that is due through DrawEngine at the current time,
 * and then re-arms the next alarm in finally. Re-arming there keeps the alarm chain going even
 * when settlement throws.
 */
package com.example.humantechnology.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.data.UserRepository

class DrawAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The application context outlives this short-lived receiver call, so it is the one handed
        // to the repositories and the scheduler.
        val appContext = context.applicationContext
        try {
            // 闹钟到期时结算所有已到点的场次。
            DrawEngine.settleDue(
                bets = BetRepository(appContext),
                draws = DrawRepository(appContext),
                users = UserRepository(appContext),
                now = System.currentTimeMillis()
            )
        } catch (_: Exception) {
            // 结算异常直接忽略，等下一次闹钟再结算。
        } finally {
            // 无论本次结算是否抛异常，都要重新排下一次闹钟。
            DrawAlarmScheduler.schedule(appContext)
        }
    }
}
