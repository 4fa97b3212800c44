/*
 * Checks that AndroidPcmChunkAccumulator joins reads into 8820-byte chunks, each timed from a
 * position argument. Here 6000 bytes advance that position by 3000, and position 44100 maps to
 * 1000 ms, so one chunk spans 100 ms.
 */
package com.zendavex.v2.capacitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidPcmChunkAccumulatorTest {
    @Test
    fun emitsHundredMillisecondChunksAcrossReads() {
        val accumulator = AndroidPcmChunkAccumulator()
        assertTrue(accumulator.append(ByteArray(6000) { 1 }, 6000, 0).isEmpty())
        val chunks = accumulator.append(ByteArray(12000) { 2 }, 12000, 3000)
        assertEquals(2, chunks.size)
        assertEquals(8820, chunks[0].data.size)
        assertEquals(1.toByte(), chunks[0].data[5999])
        assertEquals(2.toByte(), chunks[0].data[6000])
        assertEquals(0.0, chunks[0].timestampMs, 0.0)
        assertEquals(100.0, chunks[1].timestampMs, 0.001)
    }

    @Test
    fun aGapDropsThePartialChunk() {
        val accumulator = AndroidPcmChunkAccumulator()
        // These 8000 bytes end at position 4000, so a read starting at 44100 is a gap, and the
        // 8000 bytes are discarded.
        accumulator.append(ByteArray(8000) { 1 }, 8000, 0)
        val chunks = accumulator.append(ByteArray(8820) { 3 }, 8820, 44100)
        assertEquals(1, chunks.size)
        assertTrue(chunks[0].data.all { it == 3.toByte() })
        assertEquals(1000.0, chunks[0].timestampMs, 0.001)
    }
}
