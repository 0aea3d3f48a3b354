/*
 * Suspends until the spin job finishes and returns its Result unchanged, with no timeout.
 */
package com.example.humantechnology.ui

import com.example.humantechnology.net.RemoteStore

import kotlinx.coroutines.Deferred

suspend fun awaitSpinOutcome(
    spinJob: Deferred<Result<RemoteStore.SlotResult>>,
): Result<RemoteStore.SlotResult> = spinJob.await()
