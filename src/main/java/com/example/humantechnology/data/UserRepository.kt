/*
 * Turns the signed-in state held by RemoteStore into User objects for the app. Creating the
 * repository passes the context to RemoteStore.init before any other method reaches RemoteStore.
 * Each read or write first checks RemoteStore's current session and runs its remote calls on the
 * IO dispatcher, then builds a User from RemoteStore.snapshot through toUser. Register and login
 * check input locally and turn errors into AuthResult.Failure messages, while the other methods
 * return null on any error.
 */
package com.example.humantechnology.data

import android.content.Context
import com.example.humantechnology.model.User
import com.example.humantechnology.net.RemoteException
import com.example.humantechnology.net.RemoteSession
import com.example.humantechnology.net.RemoteStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UserRepository(context: Context) {

    init {
        RemoteStore.init(context)
    }

    /**
     * Makes no network call. It returns null unless id matches the signed-in user's id, and
     * otherwise builds the user from the cached snapshot.
     */
    fun findById(id: String?): User? {
        if (id.isNullOrBlank()) return null
        val session = RemoteStore.currentSession() ?: return null
        if (session.userId != id) return null
        val snap = RemoteStore.snapshot
        return toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
    }

    /**
     * Blocks the calling thread until state and recent data are fetched on IO. Any exception
     * yields null, so callers cannot tell a missing session from a failed fetch.
     */
    fun refresh(): User? {
        val session = RemoteStore.currentSession() ?: return null
        return try {
            runBlocking(Dispatchers.IO) {
                RemoteStore.refreshState()
                RemoteStore.refreshRecent()
                val snap = RemoteStore.snapshot
                toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
            }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun refreshAsync(): User? = withContext(Dispatchers.IO) {
        val session = RemoteStore.currentSession() ?: return@withContext null
        runCatching {
            RemoteStore.refreshState()
            RemoteStore.refreshRecent()
            val snap = RemoteStore.snapshot
            toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
        }.getOrNull()
    }

    fun logout() {
        RemoteStore.logout()
    }

    suspend fun register(account: String, nickname: String, password: String): AuthResult {
        val email = account.trim().lowercase(Locale.US)
        val nick = nickname.trim()
        validateEmail(email)?.let { return AuthResult.Failure(it) }
        if (nick.isEmpty()) return AuthResult.Failure("请输入昵称")
        if (nick.length > 12) return AuthResult.Failure("昵称最多 12 个字符")
        validatePassword(password)?.let { return AuthResult.Failure(it) }

        return try {
            withContext(Dispatchers.IO) {
                // A null session from signUp is treated as an account that needs email
                // confirmation, and a Failure with that prompt is returned.
                val session = RemoteStore.api().signUp(email, password, nick)
                    ?: return@withContext AuthResult.Failure("注册成功，请到邮箱点击确认链接后再登录")

                // Only refreshState runs here, not refreshRecent as in login.
                RemoteStore.refreshState()
                val snap = RemoteStore.snapshot
                AuthResult.Success(
                    toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
                )
            }
        } catch (e: RemoteException) {
            // The RemoteException message is passed through as is. Any other exception gets the
            // generic network message below.
            AuthResult.Failure(e.message)
        } catch (_: Exception) {
            AuthResult.Failure("网络异常，请稍后重试")
        }
    }

    suspend fun login(account: String, password: String): AuthResult {
        val email = account.trim().lowercase(Locale.US)
        // Login checks only for empty input. Format and length rules apply only on register.
        if (email.isEmpty()) return AuthResult.Failure("请输入邮箱")
        if (password.isEmpty()) return AuthResult.Failure("请输入密码")

        return try {
            withContext(Dispatchers.IO) {
                val session = RemoteStore.api().signIn(email, password)
                RemoteStore.refreshState()
                RemoteStore.refreshRecent()
                val snap = RemoteStore.snapshot
                AuthResult.Success(
                    toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
                )
            }
        } catch (e: RemoteException) {
            AuthResult.Failure(e.message)
        } catch (_: Exception) {
            AuthResult.Failure("网络异常，请稍后重试")
        }
    }

    suspend fun applySpinResult(userId: String, earnedPoints: Int): User? {
        val session = RemoteStore.currentSession() ?: return null
        // The reward is claimed only for the signed-in user with earnedPoints above zero. For
        // example, earnedPoints 0 falls through to findById and returns the cached user. A failed
        // claim returns null instead.
        if (session.userId == userId && earnedPoints > 0) {
            return try {
                withContext(Dispatchers.IO) {
                    RemoteStore.claimSpinReward(earnedPoints)
                    val snap = RemoteStore.snapshot
                    toUser(session, snap.points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
                }
            } catch (_: Exception) {
                null
            }
        }
        return findById(userId)
    }

    fun donatePoints(userId: String, amount: Int): User? {
        // Points are not changed here; only the current user is returned.
        return findById(userId)
    }

    fun addPoints(userId: String, amount: Int): User? = findById(userId)

    /**
     * Reads the flag from the last snapshot, so it is only as current as the latest refresh or
     * claim.
     */
    fun canClaimDailyBonus(user: User): Boolean = RemoteStore.snapshot.canClaimBonus

    suspend fun claimDailyBonus(userId: String, now: Long = System.currentTimeMillis()): User? {
        val session = RemoteStore.currentSession() ?: return null
        if (session.userId != userId) return null
        return try {
            withContext(Dispatchers.IO) {
                // Points come from the returned pair rather than the snapshot. A claim that is not
                // granted returns null, the same as an error.
                val (points, granted) = RemoteStore.claimDailyBonus()
                if (!granted) return@withContext null
                val snap = RemoteStore.snapshot
                toUser(session, points, snap.totalEarned, snap.spinCount, snap.canClaimBonus)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun toUser(
        session: RemoteSession,
        points: Int,
        totalEarned: Int,
        spinCount: Int,
        canClaimBonus: Boolean
    ): User {
        return User(
            id = session.userId,
            account = session.email,
            nickname = session.nickname.takeIf { it.isNotBlank() }
                ?: session.email.substringBefore("@"),
            passwordHash = "",
            salt = "",
            points = points,
            spinCount = spinCount,
            totalEarned = totalEarned,
            lastCheckInAt = if (canClaimBonus) 0L else System.currentTimeMillis(),
            createdAt = 0L
        )
    }

    /**
     * Returns an error message, or null when the email is valid.
     */
    private fun validateEmail(email: String): String? {
        if (email.isEmpty()) return "请输入邮箱"
        if (!EMAIL_REGEX.matches(email)) return "邮箱格式不正确"
        return null
    }

    private fun validatePassword(password: String): String? {
        // Accepts lengths from 6 to 32 inclusive, counted in UTF-16 chars.
        if (password.length < 6) return "密码至少 6 位"
        if (password.length > 32) return "密码最多 32 位"
        return null
    }

    companion object {
        const val INITIAL_POINTS = 1000
        const val DAILY_BONUS = 200
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    }
}
