/*
 * Checks the processor's frame arithmetic by pushing short lists of 16-bit samples through
 * queueInput and reading back its output. Sample values follow their position, so inserted zeros
 * and dropped frames show directly in the expected list.
 */
package com.velrovel.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 1 kHz mono 16-bit: 1 ms is one frame of two bytes. media3's formats read android.os.Build. */
@RunWith(RobolectricTestRunner::class)
class AudioDelayProcessorTest {

    private val processor = AudioDelayProcessor().apply {
        configure(AudioFormat(1000, 1, C.ENCODING_PCM_16BIT))
        // configure only sets the pending format; the flush makes it the active input format that
        // queueInput reads its frame size and rate from.
        flush()
    }

    private fun frames(from: Int, count: Int) = (from until from + count).map { it.toShort() }

    private fun process(input: List<Short>): List<Short> {
        val buffer = ByteBuffer.allocateDirect(input.size * 2).order(ByteOrder.nativeOrder())
        input.forEach { buffer.putShort(it) }
        buffer.flip()
        processor.queueInput(buffer)
        val output = processor.output.asShortBuffer()
        return List(output.remaining()) { output.get() }
    }

    @Test fun positiveDelayInsertsSilenceOnceAndAgainAfterAFlush() {
        processor.setDelayMs(100)
        assertEquals(List<Short>(100) { 0 } + frames(1, 50), process(frames(1, 50)))
        assertEquals(frames(51, 50), process(frames(51, 50)))
        processor.flush()
        assertEquals(List<Short>(100) { 0 } + frames(1, 10), process(frames(1, 10)))
    }

    @Test fun negativeDelayDropsInputAcrossBuffers() {
        processor.setDelayMs(-100)
        assertEquals(emptyList<Short>(), process(frames(0, 60)))
        // Sixty frames are already dropped, so only 40 remain to drop: frames 60 to 99 go and 100
        // to 119 are output.
        assertEquals(frames(100, 20), process(frames(60, 60)))
        assertEquals(frames(120, 10), process(frames(120, 10)))
    }

    @Test fun changingTheDelayWhilePlayingAppliesOnlyTheDifference() {
        processor.setDelayMs(300)
        process(frames(1, 10))
        processor.setDelayMs(100)
        // With 300 frames applied, a target of 100 leaves -200, so all 200 are dropped from this
        // 210-frame buffer and only frames 211 to 220 come out.
        assertEquals(frames(211, 10), process(frames(11, 210)))
        processor.setDelayMs(0)
        assertEquals(frames(321, 10), process(frames(221, 110)))
    }
}
