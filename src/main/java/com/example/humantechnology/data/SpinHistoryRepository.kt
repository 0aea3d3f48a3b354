package com.example.humantechnology.data

import android.content.Context
import com.example.humantechnology.model.SpinRecord
import org.json.JSONArray
import java.io.File

/**
 * SpinHistoryRepository — 사용자별 스핀 이력을 로컬 JSON에 영속화한다.
 *
 * 저장 위치: [Context.getFilesDir]/[FILE_NAME]
 *
 * 모든 public 메서드는 synchronized.
 */
class SpinHistoryRepository(private val context: Context) {

    private val file: File = File(context.filesDir, FILE_NAME)

    /** 전체 이력 (모든 사용자). [strict]이면 읽기 오류를 빈 목록 대신 그대로 던진다. */
    @Synchronized
    fun loadAll(strict: Boolean = false): List<SpinRecord> {
        if (!file.exists()) return emptyList()
        return try {
            val text = file.readText()
            if (text.isBlank()) return emptyList()
            val arr = JSONArray(text)
            (0 until arr.length()).map { SpinRecord.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            if (strict) throw e else emptyList()
        }
    }

    /** 특정 사용자 이력만, 최신순으로 반환. */
    @Synchronized
    fun loadFor(userId: String): List<SpinRecord> =
        loadAll().filter { it.userId == userId }.sortedByDescending { it.timestamp }

    /** 새 스핀 기록을 맨 앞에 추가하고 즉시 영속화한다. */
    @Synchronized
    fun insert(record: SpinRecord) {
        // Every change reads and rewrites the whole file for all users, so the cost grows with the
        // total history; a file that can't be read throws here and is left as it is.
        val list = loadAll(strict = true).toMutableList()
        // Newest first in the file, but loadFor sorts by timestamp anyway.
        list.add(0, record)
        write(list)
    }

    /** 특정 기록을 id 기준으로 삭제한다. */
    @Synchronized
    fun delete(id: String) {
        val list = loadAll(strict = true).filter { it.id != id }
        write(list)
    }

    /** 특정 사용자의 스핀 이력을 전부 삭제한다. */
    @Synchronized
    fun clearFor(userId: String) {
        val list = loadAll(strict = true).filter { it.userId != userId }
        write(list)
    }

    /** userId가 빈 레거시 기록을 지정 사용자에게 귀속. */
    @Synchronized
    fun claimOrphans(userId: String) {
        val all = loadAll()
        // Returns early so the file is not rewritten when there are no blank userIds.
        if (all.none { it.userId.isBlank() }) return
        val rewritten = all.map { if (it.userId.isBlank()) it.copy(userId = userId) else it }
        write(rewritten)
    }

    /** 사용자의 전체 기간 누적 획득 포인트. */
    @Synchronized
    fun totalEarned(userId: String): Int = loadFor(userId).sumOf { it.pointsDelta }

    private fun write(list: List<SpinRecord>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        file.writeText(arr.toString())
    }

    companion object {
        private const val FILE_NAME = "spin_history.json"
    }
}
