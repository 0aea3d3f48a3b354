package com.example.humantechnology

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.humantechnology.net.RemoteConfig
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.SupabaseStandIn

/**
 * A fresh stand-in server for each test, the app pointed at it, and RemoteStore as a new process
 * has it (no client, empty snapshot).
 */
class StandInRule : ExternalResource() {
    lateinit var server: SupabaseStandIn

    override fun before() {
        server = SupabaseStandIn().start()
        System.setProperty(RemoteConfig.URL_PROPERTY, server.url)
        resetRemoteStore()
        // Robolectric's MediaPlayer only plays media it was told about: every source is 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    override fun after() = server.close()
}

/** What a process restart does to RemoteStore: the client is built again from the stored session. */
fun resetRemoteStore() {
    for ((name, value) in listOf("client" to null, "snapshot" to RemoteStore.Snapshot())) {
        RemoteStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AndroidComposeTestRule<*, out ComponentActivity>.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs up through AuthScreen and waits for MainScreen's top bar. */
fun AppRule.signUp(email: String = "ann@example.com", nickname: String = "Ann", password: String = "secret1") {
    onNodeWithText("去注册").performClick()
    onNodeWithText("邮箱").performTextInput(email)
    onNodeWithText("昵称").performTextInput(nickname)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("注册").performClick()
    waitForText("本期已投")
}

/**
 * The app's coroutines resume on the UI thread, as AndroidUiDispatcher does on a device (the test
 * rule's default dispatcher resumes them on the thread that finished the work, where no Toast can be made).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(): AppRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
