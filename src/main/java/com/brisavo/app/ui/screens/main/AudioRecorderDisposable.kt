/*
 * When the Compose effect is disposed, cancels a recording still in progress; an idle recorder is
 * left untouched.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.runtime.DisposableEffectResult
import com.brisavo.app.utils.AudioRecorderHelper

class AudioRecorderDisposable(
    private val audioRecorder: AudioRecorderHelper
) : DisposableEffectResult {
    override fun dispose() {
        if (audioRecorder.isRecording()) {
            audioRecorder.cancelRecording()
        }
    }
}
