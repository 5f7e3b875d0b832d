/*
 * Keeps a running count of frames added or removed so that each input buffer gets only the
 * correction still missing. setDelayMs may be called at any time, and queueInput compares the
 * target frame count with appliedFrames. onFlush resets the count, so the whole delay is applied
 * again to the audio that follows a seek.
 */
package com.velrovel.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * Shifts the decoded audio against the picture: +N ms plays it N ms later, -N ms N ms earlier.
 * The sink's clock counts the frames that its processors output, so inserting N ms of silence
 * delays the audio by N ms and dropping N ms of input brings it forward by N ms. Each buffer
 * applies the difference between the requested delay and what has been applied since the last
 * flush, so a change acts on the audio still to come and the delay holds after a seek.
 */
@UnstableApi
class AudioDelayProcessor : BaseAudioProcessor() {

    @Volatile private var delayMs = 0L
    /** Frames of silence inserted (positive) or of input dropped (negative) since the last flush. */
    private var appliedFrames = 0L

    fun setDelayMs(delayMs: Long) { this.delayMs = delayMs }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // The delay is applied with the next input, so empty calls have nothing to do.
        if (!inputBuffer.hasRemaining()) return
        val frameSize = inputAudioFormat.bytesPerFrame
        val inputFrames = inputBuffer.remaining() / frameSize
        // Target frames minus frames already applied. At 1 kHz, a delay of 100 ms against 60
        // applied frames gives 40 more frames of silence, and -100 ms against -60 applied gives
        // -40, meaning 40 more frames to drop.
        val missing = delayMs * inputAudioFormat.sampleRate / 1000 - appliedFrames
        val silenceFrames = missing.coerceAtLeast(0L)
        // Dropping is capped at this buffer's frame count, so a large negative shift is spread
        // over several buffers, and what is left stays in missing for the next call.
        val droppedFrames = (-missing).coerceIn(0L, inputFrames.toLong())
        appliedFrames += silenceFrames - droppedFrames
        inputBuffer.position(inputBuffer.position() + (droppedFrames * frameSize).toInt())
        val output = replaceOutputBuffer(((silenceFrames + inputFrames - droppedFrames) * frameSize).toInt())
        // Silence is all zero bytes in both 16-bit and float PCM.
        output.put(ByteArray((silenceFrames * frameSize).toInt()))
        output.put(inputBuffer)
        output.flip()
    }

    override fun onFlush() { appliedFrames = 0L }
}
