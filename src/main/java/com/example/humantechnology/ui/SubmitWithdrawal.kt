/*
 * Sends the withdrawal request on the IO dispatcher, then updates the user, message, dialog and
 * record states from the result. The withdrawing flag is cleared before the result is checked, so
 * it also resets on failure. A failure only sets withdrawError, and the dialog stays open.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.MutableState
import com.example.humantechnology.model.User
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitWithdrawal(
    onUserChanged: (User) -> Unit,
    user: User,
    amount: Int,
    withdrawing: MutableState<Boolean>,
    withdrawMessage: MutableState<String>,
    showWithdrawDialog: MutableState<Boolean>,
    withdrawRecords: MutableState<List<RemoteStore.WithdrawRecord>>,
    withdrawError: MutableState<String>,
) {
    val result =
        withContext(Dispatchers.IO) {
            runCatching {
                RemoteStore.requestWithdrawal(amount, RemoteStore.WITHDRAW_QQ)
            }
        }
    withdrawing.value = false
    val applied = result.getOrNull()
    if (applied == null) {
        val msg = result.exceptionOrNull()?.message ?: "提交失败，请稍后重试"
        withdrawError.value = msg
        return
    }
    // Only points come from the response, and every other user field keeps its local value.
    onUserChanged(user.copy(points = applied.points))
    withdrawMessage.value = "已提交 ${formatPoints(applied.applied)} 积分提现申请，等待审核"
    showWithdrawDialog.value = false
    // Keep the current records if the refresh fails
    val records =
        withContext(Dispatchers.IO) {
            runCatching { RemoteStore.myWithdrawals() }
                .getOrDefault(withdrawRecords.value)
        }
    withdrawRecords.value = records
}
