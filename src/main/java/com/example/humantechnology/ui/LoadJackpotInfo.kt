package com.example.humantechnology.ui

import com.example.humantechnology.net.RemoteStore

/**
 * Thin suspend wrapper; a failed jackpotInfo reaches the caller as null.
 */
suspend fun loadJackpotInfo(): RemoteStore.JackpotInfo? =
    RemoteStore.jackpotInfo()
