/*
 * Serves draw results from the shared RemoteStore snapshot: listing and lookups all derive from
 * one newest-first sort of its recent list, and inserts are ignored. fetchRound instead blocks the
 * caller on a remote lookup, turning any failure into null.
 */
package com.example.humantechnology.data

import android.content.Context
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 추첨 결과(회차) 저장소.
 *
 * 결과는 RemoteStore 스냅샷을 미러링한다.
 */
class DrawRepository(context: Context) {

    init {
        RemoteStore.init(context)
    }

    @Synchronized
    fun loadAll(): List<DrawResult> =
        RemoteStore.snapshot.recent
            .sortedByDescending { it.roundTime }

    @Synchronized
    fun insert(result: DrawResult) {
        // 로컬 결과 적재는 없다 (no-op).
    }

    @Synchronized
    fun find(roundTime: Long): DrawResult? =
        loadAll().find { it.roundTime == roundTime }

    /**
     * Newest round, since loadAll sorts by roundTime descending; null when the snapshot holds no
     * results.
     */
    @Synchronized
    fun latest(): DrawResult? = loadAll().firstOrNull()

    @Synchronized
    fun fetchRound(roundId: String): DrawResult? {
        return runCatching {
            runBlocking(Dispatchers.IO) {
                RemoteStore.fetchRoundResult(roundId)
            }
        }.getOrNull()
    }
}
