/*
 * Records microphone audio to timestamped .m4a files and hands back the path and whole-second
 * duration. The recorder field is the only sign of an active recording: start sets it, and stop,
 * cancel and release clear it. stopRecording needs a successful startRecording first, otherwise it
 * returns null.
 */
package com.brisavo.app.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Records voice notes with MediaRecorder into an .m4a file under the app's files dir. */
class AudioRecorderHelper {
    data class AudioResult(val filePath: String, val durationSeconds: Int)

    /**
     * The recorder is non-null only while a recording is active, and isRecording reads exactly
     * this.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt = 0L

    fun startRecording(context: Context): Boolean {
        // Any earlier recorder is released first, so a second start drops the previous session.
        release()
        val file = File(File(context.filesDir, "voice_notes").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        return try {
            // API 31 and later use the constructor that takes a Context, and older versions use
            // the deprecated no-argument one.
            recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                // MediaRecorder needs this order: source, format, encoder, file, prepare, start.
                // Reordering these calls throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            outputFile = file
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            // On failure the state is cleared and false returned, so isRecording stays false.
            release()
            false
        }
    }

    /** Stops and keeps the note; null (and the file deleted) when under a second or the recorder failed. */
    fun stopRecording(): AudioResult? {
        val file = outputFile ?: return null
        // The time is measured before stop. For example, 2,700 ms gives a duration of 2, because
        // the division truncates.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // stop throws a RuntimeException when no usable audio was captured. That case is treated
        // as a failed recording.
        val stopped = try { recorder?.stop(); true } catch (e: RuntimeException) { false }
        release()
        if (!stopped || elapsed < MIN_DURATION_MILLIS) {
            file.delete()
            return null
        }
        return AudioResult(file.absolutePath, (elapsed / 1000).toInt())
    }

    fun cancelRecording() {
        // The file is captured before release clears outputFile, so it can still be deleted
        // afterwards.
        val file = outputFile
        try { recorder?.stop() } catch (_: RuntimeException) { }
        release()
        file?.delete()
    }

    fun release() {
        recorder?.release()
        recorder = null
        outputFile = null
    }

    /** Peak amplitude (0..32767) since the last call; 0 when not recording. */
    fun getMaxAmplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    fun isRecording(): Boolean = recorder != null

    private companion object { const val MIN_DURATION_MILLIS = 1000L }
}
