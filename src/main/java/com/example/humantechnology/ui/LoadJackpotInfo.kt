package com.example.humantechnology.ui

import com.example.humantechnology.net.RemoteStore

/**
 * Thin suspend wrapper; any failure from jackpotInfo reaches the caller unchanged.
 */
private suspend fun loadJackpotInfo(): RemoteStore.JackpotInfo =
    RemoteStore.jackpotInfo()
