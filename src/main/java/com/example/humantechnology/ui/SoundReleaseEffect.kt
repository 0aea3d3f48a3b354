/*
 * Lets a DisposableEffect release the slot sound when the effect leaves composition.
 */
package com.example.humantechnology.ui

import androidx.compose.runtime.DisposableEffectResult

class SoundReleaseEffect(
    private val sound: SlotSound,
) : DisposableEffectResult {
    override fun dispose() {
        sound.release()
    }
}
