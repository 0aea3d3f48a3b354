/*
 * Gives Compose a ticking clock and formats countdowns, timestamps and points. rememberClock
 * rereads the system time every tickMillis inside a LaunchedEffect, which restarts when tickMillis
 * changes. The formatters are pure functions of their input.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

// ---------------------------- 实时时钟 & 倒计时 ----------------------------

@Composable
fun rememberClock(tickMillis: Long = 1000L): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(tickMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(tickMillis)
        }
    }
    // Reading longValue during composition makes the caller recompose on every tick.
    return now.longValue
}

fun formatCountdown(millis: Long): String {
    // A negative value, such as a deadline already past, shows as 00:00:00.
    val safe = millis.coerceAtLeast(0)
    val hours = TimeUnit.MILLISECONDS.toHours(safe)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(safe) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(safe) % 60
    // For example, 3,723,000 ms becomes "01:02:03" and 90,061,000 ms becomes "1天 01:01:01".
    return if (hours >= 24) {
        val days = hours / 24
        String.format(Locale.US, "%d天 %02d:%02d:%02d", days, hours % 24, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

/**
 * Each call builds a new formatter, which uses the device's default time zone.
 */
fun formatRoundStamp(timestamp: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(timestamp))

fun formatFullStamp(timestamp: Long): String =
    SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(timestamp))

fun formatClock(timestamp: Long): String =
    SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(timestamp))

/** Points with thousands separators, e.g. 12345 → "12,345" and -150 → "-150". */
fun formatPoints(points: Int): String = String.format(Locale.US, "%,d", points)
