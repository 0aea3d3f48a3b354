/*
 * Talks to a Supabase backend with HttpURLConnection and org.json. Sign-up, sign-in, token refresh
 * and PostgREST RPC calls all go through the private http helper. That helper returns the status
 * code and body, or throws RemoteException carrying a message for the user. The current session
 * sits in a volatile field and is mirrored into SharedPreferences by save, the one place that
 * changes both after construction. Before each RPC, validToken refreshes a token that is near
 * expiry, and rpc also refreshes and retries once after a 401; translate turns failed responses
 * into readable text.
 */
package com.example.humantechnology.net

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 轻量 Supabase 客户端（仅用 HttpURLConnection + org.json）。
 *
 * - 账号：注册 / 登录 / 退出，持久化 access_token 与 refresh_token，过期前 60s 自动续期；
 * - PostgREST RPC（JWT 认证，401 时续期重试一次）。
 *
 * 所有网络错误以 [RemoteException] 抛出。
 */
class SupabaseApi(context: Context) {

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Restored from prefs once, at construction. Volatile, so a session saved on one thread is
     * visible to readers on other threads.
     */
    @Volatile private var session: RemoteSession? = loadSession()

    val current: RemoteSession? get() = session

    /**
     * Checks only that a token exists, not that it is unexpired. An expired session still counts
     * as logged in until validToken clears it.
     */
    val isLoggedIn: Boolean get() = !session?.accessToken.isNullOrBlank()

    /**
     * Local only: drops the in-memory session and clears every key in the prefs file, with no
     * server call.
     */
    fun logout() = save(null)

    // --- 账号 ---

    /**
     * 注册：成功返回新会话；若开启邮箱验证返回 null（需先确认邮箱再登录）。
     */
    fun signUp(email: String, password: String, nickname: String): RemoteSession? {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("data", JSONObject().put("nickname", nickname))
        val (code, raw) = http("POST", "/auth/v1/signup", body, token = null)
        if (code !in 200..299) throw RemoteException(translate(raw, code))
        // A body that is not JSON is treated like the email-confirmation case and yields null. The
        // check that follows tests isNull first because org.json's optString turns a JSON null
        // into the text "null", which is not blank.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // 未开启自动确认时 access_token 为空，需先验证邮箱
        if (json.isNull("access_token") || json.optString("access_token").isBlank()) return null
        val s = parseSession(json, email, nickname)
        save(s)
        return s
    }

    fun signIn(email: String, password: String): RemoteSession {
        val body = JSONObject().put("email", email).put("password", password)
        val (code, raw) = http("POST", "/auth/v1/token?grant_type=password", body, token = null)
        if (code !in 200..299) throw RemoteException(translate(raw, code))
        // The nickname fallback is empty here, so after sign-in the nickname comes only from the
        // server's user_metadata.
        val s = parseSession(JSONObject(raw), email, "")
        save(s)
        return s
    }

    /** 取有效 token（必要时用 refresh_token 续期）。 */
    private fun validToken(): String {
        val s = session ?: throw RemoteException("登录状态已失效，请重新登录")
        // Refreshes 60 s before expiry. Example: with expiresAt 1,000,000, a clock of 939,999
        // returns the cached token, while 940,000 triggers a refresh.
        if (System.currentTimeMillis() < s.expiresAt - 60_000) return s.accessToken
        // Whenever a refresh is impossible or rejected, the stored session is wiped before
        // throwing, so isLoggedIn turns false and the user must sign in again.
        if (s.refreshToken.isBlank()) { save(null); throw RemoteException("登录状态已过期，请重新登录") }
        val body = JSONObject().put("refresh_token", s.refreshToken)
        val (code, raw) = http("POST", "/auth/v1/token?grant_type=refresh_token", body, token = null)
        if (code !in 200..299) { save(null); throw RemoteException("登录状态已过期，请重新登录") }
        // The old email and nickname are passed as fallbacks because a refresh response may lack
        // user data.
        val refreshed = parseSession(JSONObject(raw), s.email, s.nickname)
        save(refreshed)
        return refreshed.accessToken
    }

    // --- RPC（带 JWT，401 自动续期重试一次） ---

    fun rpc(name: String, params: JSONObject = JSONObject()): JSONObject? {
        var token = validToken()
        // Declared var so the single retry below can replace both the code and the body.
        var (code, raw) = http("POST", "/rest/v1/rpc/$name", params, token)
        // If the refresh fails, or no refresh token exists, the original 401 falls through to
        // translate. There is at most one retry, even when validToken has just refreshed.
        if (code == 401) {
            val s = session
            if (s != null && s.refreshToken.isNotBlank()) {
                val body = JSONObject().put("refresh_token", s.refreshToken)
                val (rc, rr) = http("POST", "/auth/v1/token?grant_type=refresh_token", body, null)
                if (rc in 200..299) {
                    val refreshed = parseSession(JSONObject(rr), s.email, s.nickname)
                    save(refreshed)
                    token = refreshed.accessToken
                    val retry = http("POST", "/rest/v1/rpc/$name", params, token)
                    code = retry.first; raw = retry.second
                }
            }
        }
        if (code !in 200..299) throw RemoteException(translate(raw, code))
        // Result shapes: empty or "null" gives null, an object is returned as is, an array is
        // wrapped under "array", and any scalar is stored under "value" as raw text. For example,
        // 42 becomes {"value":"42"}, and a JSON string keeps its quotes.
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed == "null") return null
        return when {
            trimmed.startsWith("{") -> JSONObject(trimmed)
            trimmed.startsWith("[") -> JSONObject().put("array", JSONArray(trimmed))
            else -> JSONObject().put("value", trimmed)
        }
    }

    // --- HTTP（底层） ---

    private fun http(method: String, path: String, body: JSONObject?, token: String?): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            // The path is appended to the base URL as-is, so callers pass paths that start with
            // "/".
            conn = (URL(RemoteConfig.SUPABASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("apikey", RemoteConfig.SUPABASE_KEY)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
                // doOutput must be set before outputStream is requested. The body is written
                // before responseCode sends the request.
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // errorStream can be null. The ?.let and orEmpty chain then yields an empty body
            // instead of failing.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered() }?.use { it.readText() }.orEmpty()
            code to raw
        } catch (e: IOException) {
            // Any IOException, including one raised by responseCode, becomes a RemoteException;
            // finally still disconnects. describeIo checks ConnectException before its superclass
            // SocketException, so the more specific message wins.
            throw RemoteException(describeIo(e))
        } finally {
            conn?.disconnect()
        }
    }

    /** 把网络底层异常映射成可直接展示给用户的中文原因。 */
    private fun describeIo(e: IOException): String = when (e) {
        is UnknownHostException ->
            "域名解析失败（DNS）：当前网络无法解析服务器地址，请切换 WiFi/移动数据后重试"
        is SocketTimeoutException ->
            "连接服务器超时：当前网络访问境外服务器过慢，请重试或切换网络"
        is SSLException ->
            "安全连接失败（TLS）：请检查手机系统时间是否为自动校准"
        is ConnectException ->
            "无法连接服务器：请检查网络，或关闭代理/VPN 后重试"
        is SocketException ->
            "连接被中断：可能被当前网络拦截，请切换网络后重试"
        else -> "网络请求失败（${e.javaClass.simpleName}）：请检查网络后重试"
    }

    // --- 解析 / 持久化 ---

    private fun parseSession(json: JSONObject, fallbackEmail: String, fallbackNick: String): RemoteSession {
        val user = json.optJSONObject("user")
        val meta = user?.optJSONObject("user_metadata")
        // Defaults to 3600 s. Expiry is measured on the local clock; for example, expires_in 3600
        // gives now + 3,600,000 ms.
        val expiresIn = json.optLong("expires_in", 3600)
        return RemoteSession(
            accessToken = json.optString("access_token"),
            refreshToken = json.optString("refresh_token"),
            userId = user?.optString("id").orEmpty(),
            email = user?.optString("email").orEmpty().ifBlank { fallbackEmail },
            nickname = meta?.optString("nickname").orEmpty().ifBlank { fallbackNick },
            expiresAt = System.currentTimeMillis() + expiresIn * 1000,
        )
    }

    private fun loadSession(): RemoteSession? {
        val token = prefs.getString(KEY_TOKEN, null)
        // Without a stored access token, the other keys are ignored and no session is restored.
        if (token.isNullOrBlank()) return null
        return RemoteSession(
            accessToken = token,
            refreshToken = prefs.getString(KEY_REFRESH, "") ?: "",
            userId = prefs.getString(KEY_UID, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            nickname = prefs.getString(KEY_NICK, "") ?: "",
            expiresAt = prefs.getLong(KEY_EXPIRE, 0L),
        )
    }

    private fun save(s: RemoteSession?) {
        // Memory is updated first. The prefs write uses apply(), which commits to disk
        // asynchronously.
        session = s
        prefs.edit().apply {
            if (s == null) clear() else {
                putString(KEY_TOKEN, s.accessToken)
                putString(KEY_REFRESH, s.refreshToken)
                putString(KEY_UID, s.userId)
                putString(KEY_EMAIL, s.email)
                putString(KEY_NICK, s.nickname)
                putLong(KEY_EXPIRE, s.expiresAt)
            }
        }.apply()
    }

    /** 把 Supabase 的英文错误信息译成中文。 */
    private fun translate(raw: String, code: Int): String {
        // The message is taken from the first non-blank field in this order: message,
        // error_description, error, msg. A body that is not JSON, or has all of them blank, falls
        // back to the raw text.
        val msg = runCatching { JSONObject(raw) }.getOrNull()?.let {
            it.optString("message").ifBlank {
                it.optString("error_description").ifBlank { it.optString("error").ifBlank { it.optString("msg") } }
            }
        }.orEmpty().ifBlank { raw }
        // The first match wins. Known English phrases are checked before the status, so a 500
        // whose message mentions JWT gets the login message. Otherwise, 5xx gets a generic text, a
        // blank message shows the code, and anything else passes through untranslated.
        return when {
            msg.contains("Invalid login credentials") -> "邮箱或密码错误"
            msg.contains("User already registered") -> "该邮箱已注册，请直接登录"
            msg.contains("already been registered") -> "该邮箱已注册，请直接登录"
            msg.contains("Email not confirmed") -> "邮箱尚未验证，请先到邮箱点击确认链接"
            msg.contains("Password should be at least") -> "密码至少 6 位"
            msg.contains("Unable to validate email address") || msg.contains("invalid format") -> "邮箱格式不正确"
            msg.contains("Too many requests") || msg.contains("rate limit") -> "请求过于频繁，请稍后再试"
            msg.contains("JWT") || msg.contains("invalid claim") -> "登录状态失效，请重新登录"
            code == 0 -> "网络连接失败，请检查网络后重试"
            code >= 500 -> "服务器繁忙，请稍后重试"
            msg.isBlank() -> "请求失败（$code）"
            else -> msg
        }
    }

    /**
     * Key names inside the private prefs file named by PREF_NAME. save(null) clears all of them at
     * once.
     */
    private companion object {
        const val PREF_NAME = "sb_session"
        const val KEY_TOKEN = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_UID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_NICK = "nickname"
        const val KEY_EXPIRE = "expires_at"
    }
}
