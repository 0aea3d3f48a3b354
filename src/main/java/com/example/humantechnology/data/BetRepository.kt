/*
 * Gives access to bets through RemoteStore. Reads come from RemoteStore.snapshot, which holds
 * myBets for a single slotTime, and writes go to RemoteStore.placeBet. The constructor initialises
 * RemoteStore with the context, and every method is synchronized on the instance.
 */
package com.example.humantechnology.data

import android.content.Context
import com.example.humantechnology.model.Bet
import com.example.humantechnology.net.RemoteException
import com.example.humantechnology.net.RemoteStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class BetRepository(context: Context) {

    init {
        RemoteStore.init(context)
    }

    @Synchronized fun loadAll(): List<Bet>               = ensureState().myBets.sortedBy { it.createdAt }
    /**
     * For the snapshot's own slot, this returns all of myBets sorted by creation time. For any
     * other round, it filters myBets by roundTime without sorting.
     */
    @Synchronized fun loadForRound(roundTime: Long): List<Bet> =
        ensureState().let { s -> if (s.slotTime == roundTime) s.myBets.sortedBy { it.createdAt } else s.myBets.filter { it.roundTime == roundTime } }
    @Synchronized fun loadForUser(userId: String): List<Bet> = loadAll()
    /**
     * The result depends only on the snapshot and roundTime. For example, three 10-stake bets in
     * the current slot give a count of 3 and a stake of 30, and any other round gives 0.
     */
    @Synchronized fun countForUserRound(userId: String, roundTime: Long): Int =
        ensureState().let { s -> if (s.slotTime == roundTime) s.myBets.size else 0 }
    @Synchronized fun stakeOfUserRound(userId: String, roundTime: Long): Int =
        ensureState().let { s -> if (s.slotTime == roundTime) s.myBets.sumOf { it.stake } else 0 }

    /**
     * This runs on the IO dispatcher. A RemoteException passes through unchanged, while any other
     * exception becomes a RemoteException carrying a retry message. The method returns true only
     * if placeBet returns without throwing.
     */
    suspend fun insertAsync(bet: Bet): Boolean = withContext(Dispatchers.IO) {
        try { RemoteStore.placeBet(bet.sectorIndex, bet.stake); true }
        catch (e: RemoteException) { throw e }
        catch (e: Exception) { throw RemoteException("下注失败，请检查网络后重试") }
    }
    /**
     * This blocks the calling thread, while holding the instance lock, until the remote call
     * finishes.
     */
    @Synchronized fun insert(bet: Bet): Boolean = runBlocking { insertAsync(bet) }
    @Synchronized fun insertAll(bets: List<Bet>) {}
    @Synchronized fun roundsWithBets(): Set<Long> = ensureState().myBets.map { it.roundTime }.toSet()

    private fun ensureState(): RemoteStore.Snapshot = RemoteStore.snapshot
}
