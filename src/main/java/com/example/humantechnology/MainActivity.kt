/*
 * Entry activity. It installs an uncaught-exception hook that writes the latest crash report to a
 * file, then switches to edge-to-edge with transparent dark system bars. It builds one instance of
 * each repository, schedules the next draw alarm, and passes the repositories into the Compose
 * root inside the app theme. Each time the activity is created, these objects are built again.
 */
package com.example.humantechnology

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.humantechnology.alarm.DrawAlarmScheduler
import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.DrawRepository
import com.example.humantechnology.data.SessionManager
import com.example.humantechnology.data.SpinHistoryRepository
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.ui.AppRoot
import com.example.humantechnology.ui.theme.HumanTechnologyTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 安装全局异常捕获：把崩溃堆栈落到本地文件，便于事后排查为何闪退。
        installCrashLogger()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        // Each repository is created once per activity creation and passed down, so AppRoot and
        // everything below it shares these same instances.
        val userRepository = UserRepository(this)
        val historyRepository = SpinHistoryRepository(this)
        val sessionManager = SessionManager(this)
        val betRepository = BetRepository(this)
        val drawRepository = DrawRepository(this)

        // 安排下一次开奖闹钟：无论用户是否在看，到点都会自动结算。
        DrawAlarmScheduler.schedule(this)

        setContent {
            HumanTechnologyTheme {
                AppRoot(
                    sessionManager = sessionManager,
                    userRepository = userRepository,
                    historyRepository = historyRepository,
                    betRepository = betRepository,
                    drawRepository = drawRepository
                )
            }
        }
    }

    private fun installCrashLogger() {
        // The handler that was installed before is kept and called after logging, so the crash
        // still follows its normal path instead of being swallowed here.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Locale.US keeps the timestamp digits and format the same whatever the device
                // language is.
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val text = buildString {
                    appendLine("发生时间: $time")
                    appendLine("线程: ${thread.name}")
                    appendLine("机型: ${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
                    appendLine(Log.getStackTraceString(throwable))
                }
                // writeText overwrites the file, so only the most recent crash survives. Because
                // of the surrounding runCatching, a failed write still lets the previous handler
                // run.
                File(filesDir, CRASH_FILE).writeText(text)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        /**
         * This file name is resolved under the app's private filesDir.
         */
        const val CRASH_FILE = "crash_last.txt"
    }
}
