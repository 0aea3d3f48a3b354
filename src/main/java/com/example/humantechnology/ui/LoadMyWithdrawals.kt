/*
 * Fetches withdrawal records from RemoteStore, logging any thrown failure and returning an empty
 * list instead.
 */
package com.example.humantechnology.ui

import android.util.Log
import com.example.humantechnology.net.RemoteStore

fun loadMyWithdrawals(): List<RemoteStore.WithdrawRecord> {
    return runCatching { RemoteStore.myWithdrawals() }
        .onFailure { e ->
            Log.w("ProfileScreen", "my_withdrawals failed: ${e.javaClass.simpleName} ${e.message}")
        }
        .getOrDefault(emptyList())
}
