/*
 * Tests sign-in and sign-up end to end, against the server run by StandInRule, both through the
 * screen and by calling UserRepository directly. The RuleChain puts StandInRule outside the
 * compose rule, so the server is up before the activity launches and is shut down after it. The
 * refusal test walks through each validation message, the duplicate-email case and the
 * email-confirmation case. The session test edits the stored preferences to force a token renewal
 * on restart and a retry after a 401.
 */
package com.example.humantechnology

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.humantechnology.data.AuthResult
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AuthFlowTest {
    /**
     * Kept in a field so the tests can reach standIn.server and change its settings.
     */
    private val standIn = StandInRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, so each use reads the current test's application context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun startWithoutSessionShowsSignIn() {
        // With no stored session, the app opens on the sign-in heading and button.
        compose.onNodeWithText("欢迎回来").assertExists()
        compose.onNodeWithText("登录").assertExists()
    }

    @Test
    fun signUpLandsOnMainScreenWithStartingPoints() {
        compose.signUp(nickname = "Ann")
        // 1,000 is the starting balance as the main screen formats it, with a grouping comma.
        compose.waitForText("1,000")
        compose.onNodeWithText("Ann").assertExists()
    }

    @Test
    fun signUpRefusals() = runBlocking {
        // Calls the repository directly, without the screen, inside runBlocking.
        val users = UserRepository(context)
        suspend fun failure(email: String, nick: String, password: String) =
            (users.register(email, nick, password) as AuthResult.Failure).message
        // Each case isolates one rule: a blank email, a malformed email, a blank nickname, a
        // 13-character nickname against the 12 limit, a 5-character password against the 6
        // minimum, and a 33-character password against the 32 maximum.
        assertEquals("请输入邮箱", failure(" ", "Ann", "secret1"))
        assertEquals("邮箱格式不正确", failure("ann@", "Ann", "secret1"))
        assertEquals("请输入昵称", failure("ann@example.com", "  ", "secret1"))
        assertEquals("昵称最多 12 个字符", failure("ann@example.com", "x".repeat(13), "secret1"))
        assertEquals("密码至少 6 位", failure("ann@example.com", "Ann", "12345"))
        assertEquals("密码最多 32 位", failure("ann@example.com", "Ann", "x".repeat(33)))
        // Registering with mixed case and then with lower case is refused as a duplicate, so
        // emails are matched without regard to case.
        users.register("Ann@Example.com", "Ann", "secret1") as AuthResult.Success
        assertEquals("该邮箱已注册，请直接登录", failure("ann@example.com", "Ann2", "secret2"))
        standIn.server.confirmEmail = true
        // With confirmEmail switched on, register reports a Failure carrying the confirm-by-email
        // text instead of signing in.
        assertEquals("注册成功，请到邮箱点击确认链接后再登录", failure("bob@example.com", "Bob", "secret1"))
    }

    @Test
    fun signInThroughTheScreenAndItsRefusals() {
        // The account is made directly, and RemoteStore.logout then leaves no session, so the
        // screen is at sign-in.
        runBlocking { UserRepository(context).register("ann@example.com", "Ann", "secret1") }
        RemoteStore.logout()
        // Each submit meets the next refusal in turn: no email, then no password, then a wrong
        // password, and finally success.
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("请输入邮箱")
        compose.onNodeWithText("邮箱").performTextInput("ann@example.com")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("请输入密码")
        compose.onNodeWithText("密码").performTextInput("wrong-pass")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("邮箱或密码错误")
        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput("secret1")
        compose.onNodeWithText("登录").performClick()
        // The bet counter only appears on the main screen, so seeing it proves the sign-in went
        // through.
        compose.waitForText("本期已投")
        compose.onNodeWithText("Ann").assertExists()
    }

    @Test
    fun storedSessionSurvivesARestartAndIsRenewed() {
        compose.signUp()
        // The session preferences are read and written directly by file and key name.
        val prefs = context.getSharedPreferences("sb_session", Context.MODE_PRIVATE)
        val firstToken = prefs.getString("access_token", null)
        // The stored access token has expired: validToken renews it with the refresh token.
        prefs.edit().putLong("expires_at", 0L).commit()
        // resetRemoteStore is needed before recreate, so the restarted activity reads the edited
        // preferences rather than a session still held in memory.
        resetRemoteStore()
        compose.activityRule.scenario.recreate()
        compose.waitForText("1,000")
        // A different stored token shows that the refresh path actually ran.
        assertNotEquals(firstToken, prefs.getString("access_token", null))
        // The server no longer knows the access token: the RPC is answered 401, renewed, retried once.
        prefs.edit().putString("access_token", "revoked").commit()
        resetRemoteStore()
        // init loads the revoked token, so the refreshState call below hits the 401 path.
        RemoteStore.init(context)
        assertEquals(1000, RemoteStore.refreshState().points)
        assertNotEquals("revoked", RemoteStore.currentSession()!!.accessToken)
    }
}
