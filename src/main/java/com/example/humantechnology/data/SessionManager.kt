package com.example.humantechnology.data

import android.content.Context
import android.content.SharedPreferences
import com.example.humantechnology.model.User

/**
 * 로그인 세션 관리. SharedPreferences 에 현재 로그인 userId 저장.
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun login(userId: String) {
        // apply writes to disk later, but the in-memory value changes at once, so currentUser sees
        // it right away.
        prefs.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun logout() {
        prefs.edit().remove(KEY_USER_ID).apply()
    }

    /** 로그인된 사용자를 리포에서 찾아 반환. */
    fun currentUser(users: UserRepository): User? {
        val id = prefs.getString(KEY_USER_ID, null) ?: return null
        val u = users.findById(id)
        // A stored id with no matching user is cleared, so later calls return null without a
        // lookup.
        if (u == null) logout() // 삭제된 계정이면 로그아웃 처리
        return u
    }

    private companion object {
        const val PREF_NAME = "slot_session"
        const val KEY_USER_ID = "current_user_id"
    }
}
