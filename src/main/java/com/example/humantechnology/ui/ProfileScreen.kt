/*
 * Shows the signed-in user's name, account and three counters, then a daily-bonus button, a
 * withdrawal panel with its record list and a sign-out button. A withdrawal dialog is layered on
 * top when it is opened. State is kept in remembered MutableState holders rather than delegated
 * vars, because claimBonus and submitWithdrawal receive those holders and update them from their
 * coroutines. Updated user data reaches the parent only through onUserChanged, which those helpers
 * receive. This screen just renders whatever user it is given.
 */
package com.example.humantechnology.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.User
import com.example.humantechnology.net.RemoteStore
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonCyan
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.NightSurfaceVariant
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextPrimary
import com.example.humantechnology.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The player's page: account and counters, the daily bonus, withdrawals with their records, and
 * sign-out.
 */
@Composable
fun ProfileScreen(
    user: User,
    userRepository: UserRepository,
    onUserChanged: (User) -> Unit,
    onLogout: () -> Unit,
) {
    // Scope tied to this composition. Both the bonus claim and the withdrawal submit are launched
    // on it.
    val scope = rememberCoroutineScope()
    // True while a claim is running. Nothing in this function sets it back to false, so claimBonus
    // must clear it or the bonus button stays disabled.
    val claiming = remember { mutableStateOf(false) }
    // The result text for the last claim, shown in cyan under the bonus button when it is not
    // empty.
    val claimMessage = remember { mutableStateOf("") }
    // Dialog visibility. The apply button opens it; dismissing or cancelling closes it. It is also
    // handed to submitWithdrawal.
    val showWithdrawDialog = remember { mutableStateOf(false) }
    // Guards the submit button in the same way claiming guards the bonus button. Only
    // submitWithdrawal can reset it.
    val withdrawing = remember { mutableStateOf(false) }
    // The panel's message, shown outside the dialog, so it stays visible after the dialog closes.
    val withdrawMessage = remember { mutableStateOf("") }
    // The dialog's own error. It is cleared each time the dialog opens and on each submit.
    val withdrawError = remember { mutableStateOf("") }
    // Starts empty, so the no-records text shows until the first load returns.
    val withdrawRecords = remember { mutableStateOf<List<RemoteStore.WithdrawRecord>>(emptyList()) }
    // Held at screen level rather than inside the dialog, so the typed amount is still there when
    // the dialog is opened again.
    var amountText by remember { mutableStateOf("") }

    // Keyed on user.id, so this runs on entry and again only for a different user, not each time
    // onUserChanged delivers a new copy of the same user. The list is fetched on Dispatchers.IO
    // and replaces the records.
    LaunchedEffect(user.id) {
        withdrawRecords.value = withContext(Dispatchers.IO) { loadMyWithdrawals() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(user.nickname, color = GoldBright, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(user.account, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(14.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Row(modifier = Modifier.padding(vertical = 12.dp)) {
                // Equal weights split the row into three columns of the same width.
                MiniStat("当前积分", formatPoints(user.points), Modifier.weight(1f))
                MiniStat("累计获得", formatPoints(user.totalEarned), Modifier.weight(1f))
                MiniStat("转动次数", user.spinCount.toString(), Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(14.dp))
        Button(
            onClick = {
                if (claiming.value) return@Button
                claiming.value = true
                scope.launch { claimBonus(userRepository, user, onUserChanged, claiming, claimMessage) }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !claiming.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color(0xFF2B1B00),
                disabledContainerColor = NightSurfaceVariant, disabledContentColor = TextMuted),
        ) {
            // The label is recomputed on each recomposition from canClaimDailyBonus(user), so it
            // changes only when a new user arrives. The button stays enabled after today's claim,
            // so a tap still calls claimBonus.
            Text(
                if (userRepository.canClaimDailyBonus(user)) "领取每日 ${UserRepository.DAILY_BONUS} 积分" else "今日已领取",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (claimMessage.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(claimMessage.value, color = NeonCyan, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(14.dp))
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = NightSurface) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("积分提现", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.weight(1f))
                    // Opening the dialog clears the previous dialog error. It keeps the typed
                    // amount and the panel's withdrawMessage.
                    OutlinedButton(
                        onClick = {
                            withdrawError.value = ""
                            showWithdrawDialog.value = true
                        },
                        shape = RoundedCornerShape(50),
                    ) { Text("申请提现") }
                }
                if (withdrawMessage.value.isNotEmpty()) {
                    Text(withdrawMessage.value, color = NeonCyan, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // An empty list shows the placeholder in place of any rows.
                if (withdrawRecords.value.isEmpty()) {
                    Text("暂无提现记录", color = TextMuted, style = MaterialTheme.typography.bodySmall)
                } else {
                    // A divider is drawn before every row except the first, so dividers sit only
                    // between records.
                    withdrawRecords.value.forEachIndexed { idx, r ->
                        if (idx > 0) HorizontalDivider(thickness = 1.dp, color = NightSurfaceVariant)
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("提现 ${formatPoints(r.points)} 积分", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // createdAt and status are shown as the strings the server
                                // returned, with no formatting or translation here.
                                Text(r.createdAt, color = TextMuted, fontSize = 10.sp)
                            }
                            Text(r.status, color = GoldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // The repository's logout runs before onLogout notifies the caller.
        OutlinedButton(
            onClick = {
                userRepository.logout()
                onLogout()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
        ) { Text("退出登录", color = NeonPink) }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog exists in composition only while the flag is true. Closing it keeps amountText
    // but drops the dialog's own composition state.
    if (showWithdrawDialog.value) {
        AlertDialog(
            onDismissRequest = { showWithdrawDialog.value = false },
            // Full width less padding: at the platform's default dialog width the amount field is
            // measured again and again (seen under Robolectric).
            modifier = Modifier.padding(horizontal = 24.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text("提现申请") },
            text = {
                Column {
                    // This line is information only. Nothing in this dialog checks the amount
                    // against the minimum or the balance before it is sent.
                    Text(
                        "最低 ${RemoteStore.MIN_WITHDRAW_POINTS} 积分，当前余额 ${formatPoints(user.points)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { amountText = it.filter(Char::isDigit) },
                        label = { Text("提现积分") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The error sits inside the dialog, under the field, rather than in the panel.
                    if (withdrawError.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(withdrawError.value, color = NeonPink, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (withdrawing.value) return@TextButton
                        withdrawing.value = true
                        withdrawError.value = ""
                        val amount = amountText.toIntOrNull() ?: 0
                        scope.launch {
                            // The amount was parsed at tap time. An empty field, or digits too
                            // large for an Int such as "99999999999", make toIntOrNull return
                            // null, so 0 is sent. submitWithdrawal also gets the dialog, message,
                            // error and records holders, plus withdrawing, which nothing here
                            // resets.
                            submitWithdrawal(onUserChanged, user, amount, withdrawing, withdrawMessage,
                                showWithdrawDialog, withdrawRecords, withdrawError)
                        }
                    },
                    enabled = !withdrawing.value,
                ) { Text("提交") }
            },
            dismissButton = {
                TextButton(onClick = { showWithdrawDialog.value = false }) { Text("取消") }
            },
        )
    }
}
