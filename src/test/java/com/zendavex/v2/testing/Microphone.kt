package com.zendavex.v2.testing

import android.media.MediaFormat
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/** The microphone and the AAC encoder, through Robolectric's AudioRecord and MediaCodec shadows. */
object Microphone {
    /** The signal: a square wave of +-0.5 full scale with a period of 128 frames (RMS 0.5). */
    fun sample(frame: Long): Int = if (frame / 64 % 2 == 0L) 16_384 else -16_384

    /** Every AudioRecord hears [sample]; the AAC encoder passes each input buffer through as one encoded sample. */
    fun install() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // One counter for every AudioRecord: a second recording continues the wave where the
            // first stopped.
            var frame = 0L
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                for (i in 0 until size / 2) {
                    val value = sample(frame++)
                    // 16-bit little-endian PCM, low byte first: 16_384 gives 0x00, 0x40 and
                    // -16_384 gives 0x00, 0xC0.
                    data[offset + 2 * i] = value.toByte()
                    data[offset + 2 * i + 1] = (value shr 8).toByte()
                }
                // An odd size is rounded down to whole frames, e.g. 7 bytes gives 6.
                return size / 2 * 2
            }
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8_192, 8_192) { input, output -> output.put(input) })
    }
}
