package com.example.humantechnology.ui

import com.example.humantechnology.net.RemoteStore

import java.util.concurrent.CancellationException

/**
 * Only Exception is caught, so Errors still propagate; catch order matters since
 * CancellationException is an Exception.
 */
suspend fun spinSlotCatching(): Result<RemoteStore.SlotResult> =
    try {
        Result.success(RemoteStore.spinSlot())
    } catch (cancel: CancellationException) {
        // Cancellation must propagate; other failures become a failed Result.
        throw cancel
    } catch (err: Exception) {
        Result.failure(err)
    }
