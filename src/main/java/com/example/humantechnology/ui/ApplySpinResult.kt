/*
 * Waits up to 12 seconds for a pending spin and copies a successful SlotResult into the Compose
 * state holders. It reports the new points to the caller and plays the jackpot sound on a hit,
 * while any failure only sets the error message.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.humantechnology.net.RemoteStore

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

suspend fun applySpinResult(
    spinJob: Deferred<Result<RemoteStore.SlotResult>>,
    result: MutableState<RemoteStore.SlotResult?>,
    jpPool: MutableIntState,
    jpFailures: MutableLongState,
    jpHitAmount: MutableState<Int?>,
    error: MutableState<String?>,
    syncing: MutableState<Boolean>,
    sound: SlotSound,
    onPointsChanged: (Int) -> Unit,
) {
    val outcome = withTimeoutOrNull(12000L) { spinJob.await() }
    // Timeout and failed Result both leave result and points untouched and show the failure.
    val spun = outcome?.getOrNull()
    if (spun != null) {
        result.value = spun
        onPointsChanged(spun.points)
        // A pool of zero or less keeps the last shown pool value.
        if (spun.jackpotPool > 0) jpPool.intValue = spun.jackpotPool
        jpFailures.longValue = spun.jackpotFailures
        if (spun.jackpot) {
            jpHitAmount.value = spun.jackpotAmount
            sound.playJackpot()
        }
        error.value = null
    } else {
        error.value = outcome?.exceptionOrNull()?.message ?: "转动失败，请稍后重试"
    }
    // Cleared on every path: success, failure or timeout.
    syncing.value = false
}
