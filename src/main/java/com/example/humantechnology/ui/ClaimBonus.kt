/*
 * Claims the daily bonus through the repository and clears the claiming flag, then sets the result
 * message and, only on success, passes the updated user to the callback.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.MutableState
import com.example.humantechnology.data.UserRepository
import com.example.humantechnology.model.User

suspend fun claimBonus(
    userRepository: UserRepository,
    user: User,
    onUserChanged: (User) -> Unit,
    claiming: MutableState<Boolean>,
    claimMessage: MutableState<String>,
) {
    val updated = userRepository.claimDailyBonus(user.id)
    claiming.value = false
    // Both a null result and a non-positive lastCheckInAt count as a refused claim.
    if (updated == null || updated.lastCheckInAt <= 0L) {
        claimMessage.value = "今天已经领过了"
    } else {
        claimMessage.value = "已到账 +200 积分"
        onUserChanged(updated)
    }
}
