package com.brisavo.app.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRecorderHelperTest {
    @Test
    fun tooShortNoteGivesNullAndALongerOneItsFileAndSeconds() {
        val context = RuntimeEnvironment.getApplication()
        val recorder = AudioRecorderHelper()
        assertTrue(recorder.startRecording(context))
        assertTrue(recorder.isRecording())
        assertNull(recorder.stopRecording())
        assertFalse(recorder.isRecording())

        assertTrue(recorder.startRecording(context))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val note = recorder.stopRecording()!!
        assertEquals(3, note.durationSeconds)
        assertTrue(note.filePath.startsWith(context.filesDir.absolutePath))
    }
}
