/*
 * Inserts a bet for the open round from the selected sector and stake, then reloads the user and
 * the round's bets and shows a toast. The betting flag is cleared on both paths, and on failure
 * the function returns before any reload. The sector and stake states are read again for the
 * success toast.
 */
package com.example.humantechnology.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.humantechnology.data.BetRepository
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.Bet
import com.example.humantechnology.model.SectorPool
import com.example.humantechnology.model.User
import com.example.humantechnology.net.RemoteException

suspend fun placeBet(
    betRepository: BetRepository,
    openRound: Long,
    user: User,
    context: Context,
    userRepository: UserRepository,
    selectedSector: MutableIntState,
    stake: MutableIntState,
    betting: MutableState<Boolean>,
    onUserChanged: (User) -> Unit,
    roundBets: MutableState<List<Bet>>,
) {
    try {
        betRepository.insertAsync(
            Bet(
                roundTime = openRound,
                playerId = user.id,
                playerName = user.nickname,
                sectorIndex = selectedSector.intValue,
                stake = stake.intValue,
            ),
        )
    } catch (e: Exception) {
        betting.value = false
        // A RemoteException with a message shows that message, and any other exception falls back
        // to the generic retry text.
        val msg = (e as? RemoteException)?.message ?: "投注失败，请稍后重试"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        return
    }
    betting.value = false
    // The user is read back from the repository, and if none is found the callback is skipped.
    val updated = userRepository.findById(user.id)
    if (updated != null) onUserChanged(updated)
    reloadBets(betRepository, openRound, roundBets)
    Toast.makeText(
        context,
        "投注成功：${SectorPool.displayName(selectedSector.intValue)} · ${stake.intValue} 积分",
        Toast.LENGTH_SHORT,
    ).show()
}

/** Reads the round's bets again, so the list and the remaining count follow the new bet. */
private fun reloadBets(
    betRepository: BetRepository,
    openRound: Long,
    roundBets: MutableState<List<Bet>>,
) {
    roundBets.value = betRepository.loadForRound(openRound)
}
