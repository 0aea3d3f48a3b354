/*
 * Suspends while the given Animatable pulses from 0 up to 1 and back, 410 ms in total.
 */
package com.example.humantechnology.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateKick(
    kick: Animatable<Float, AnimationVector1D>,
) {
    // Snapping first restarts a kick still in flight from rest.
    kick.snapTo(0f)
    kick.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 150),
    )
    kick.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 260),
    )
}
