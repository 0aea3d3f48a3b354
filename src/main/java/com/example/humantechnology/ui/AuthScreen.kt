/*
 * Renders one form that switches between sign-in and sign-up, and submits it by calling the
 * repository's suspend login or register from a coroutine tied to this composition. All form state
 * lives in remembered locals. The registering flag decides which fields show, which call runs and
 * which labels appear. The busy flag gates the button so that only one request runs at a time.
 * Toggling the mode clears the error message but keeps the typed email, nickname and password.
 */
package com.example.humantechnology.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.humantechnology.data.AuthResult
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.User
import com.example.humantechnology.ui.theme.GoldBright
import com.example.humantechnology.ui.theme.NeonPink
import com.example.humantechnology.ui.theme.NightBase
import com.example.humantechnology.ui.theme.NightSurface
import com.example.humantechnology.ui.theme.NightSurfaceVariant
import com.example.humantechnology.ui.theme.TextMuted
import com.example.humantechnology.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Sign-in and sign-up on one page. The button runs [UserRepository.login] or [UserRepository.register];
 * a failure's message shows under the fields and a signed-in user is handed to [onLoggedIn].
 */
@Composable
fun AuthScreen(
    userRepository: UserRepository,
    onLoggedIn: (User) -> Unit,
) {
    // Scope tied to this composition, so a pending login or register is cancelled if the screen
    // leaves composition before the repository returns.
    val scope = rememberCoroutineScope()
    // False means sign-in. It picks the repository call, the nickname field, the heading, the
    // button label and the toggle text.
    var registering by remember { mutableStateOf(false) }
    // These values survive recomposition through remember, but not a configuration change, because
    // remember is used rather than rememberSaveable.
    var email by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Set before the launch and cleared once the repository returns. It both disables the button
    // and is checked at the top of onClick, so a second tap cannot start a second request.
    var busy by remember { mutableStateOf(false) }
    // Empty means no error is shown. It holds the last Failure message until the next submit or
    // mode toggle clears it.
    var message by remember { mutableStateOf("") }

    // verticalScroll keeps the whole form reachable when the screen height is less than the
    // content needs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NightBase)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("🎰", fontSize = 48.sp)
        Spacer(Modifier.height(8.dp))
        // The heading follows the mode: the registering title for sign-up, the welcome-back title
        // for sign-in.
        Text(
            if (registering) "注册账号" else "欢迎回来",
            color = GoldBright,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text("每天 12:00 / 18:00 / 21:00 开奖", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(20.dp))

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = NightSurface) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("邮箱") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The nickname is asked for only when registering. In sign-in mode its value is
                // kept but not sent.
                if (registering) {
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        label = { Text("昵称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // PasswordVisualTransformation masks only what is drawn; password still holds the
                // plain text passed to the repository.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only a non-empty message takes up space under the fields.
                if (message.isNotEmpty()) {
                    Text(message, color = NeonPink, style = MaterialTheme.typography.bodySmall)
                }
                // The early return and the disabled state both guard against double submits. The
                // message is cleared before the call, so a stale error does not stay visible while
                // waiting.
                Button(
                    onClick = {
                        if (busy) return@Button
                        busy = true
                        message = ""
                        scope.launch {
                            // The raw field values are passed unchanged. Any validation, and the
                            // Failure messages shown below, come back from the repository, as
                            // AuthFlowTest's refusal cases show.
                            val result = if (registering) userRepository.register(email, nickname, password)
                            else userRepository.login(email, password)
                            // busy is reset before the result is branched on, so the button is
                            // enabled again whether the result is a Success or a Failure.
                            busy = false
                            // A Success leaves this screen to the caller through onLoggedIn. A
                            // Failure only sets message, and the text above the button shows it.
                            when (result) {
                                is AuthResult.Success -> onLoggedIn(result.user)
                                is AuthResult.Failure -> message = result.message
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color(0xFF2B1B00),
                        disabledContainerColor = NightSurfaceVariant, disabledContentColor = TextMuted),
                ) {
                    // The button label follows the mode, as the heading does.
                    Text(if (registering) "注册" else "登录", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (registering) "已有账号？" else "还没有账号？", color = TextMuted, style = MaterialTheme.typography.bodySmall)
            // Flipping the mode clears the error, so a sign-in message does not remain under the
            // sign-up form. The typed values stay as they are.
            TextButton(onClick = { registering = !registering; message = "" }) {
                Text(if (registering) "去登录" else "去注册", color = GoldBright)
            }
        }
    }
}
