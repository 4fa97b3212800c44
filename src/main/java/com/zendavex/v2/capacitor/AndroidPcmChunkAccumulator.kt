/*
 * Splits AudioRecord reads, whose sizes vary, into equal chunks and works out each chunk's
 * timestamp from its first frame. Callers pass each read with its starting frame. A gap or overlap
 * drops the partly filled chunk and starts counting again. Both methods are synchronized, which
 * guards the one shared pending buffer.
 */
package com.zendavex.v2.capacitor

/**
 * Collects PCM bytes from AudioRecord reads in a reusable pending buffer and emits fixed-size
 * 100ms chunks (4410 16-bit frames at 44.1 kHz), each with its own copy of the bytes.
 */
internal class AndroidPcmChunkAccumulator {
    private val framesPerChunk = 4410
    private val bytesPerChunk = framesPerChunk * 2
    private var pendingByteCount = 0
    private var pendingStartFrame: Long = 0
    /**
     * Null after a reset with no frame, so the next append always resets at its own frame.
     */
    private var expectedNextFrame: Long? = null
    private val pendingChunk = ByteArray(bytesPerChunk)

    @Synchronized
    fun reset(startFrame: Long? = null) {
        pendingByteCount = 0
        pendingStartFrame = startFrame ?: 0
        expectedNextFrame = startFrame
    }

    @Synchronized
    fun append(data: ByteArray, size: Int, startFrame: Long): List<AndroidPcmChunk> {
        // If the last read ended at frame 8820 but this one starts at 9000, the pending bytes are
        // not contiguous and are dropped.
        if (expectedNextFrame != startFrame) {
            reset(startFrame)
        }
        if (pendingByteCount == 0) {
            pendingStartFrame = startFrame
        }

        val chunks = ArrayList<AndroidPcmChunk>()
        var sourceOffset = 0
        while (sourceOffset < size) {
            // Fills only the room left in the chunk, so a read that spans a boundary splits across
            // two chunks.
            val copyCount = minOf(size - sourceOffset, bytesPerChunk - pendingByteCount)
            data.copyInto(
                destination = pendingChunk,
                destinationOffset = pendingByteCount,
                startIndex = sourceOffset,
                endIndex = sourceOffset + copyCount,
            )
            pendingByteCount += copyCount
            sourceOffset += copyCount

            if (pendingByteCount == bytesPerChunk) {
                // The buffer is copied because later reads overwrite it; a chunk starting at frame
                // 4410 gets 100.0 ms.
                chunks.add(
                    AndroidPcmChunk(
                        data = pendingChunk.copyOf(),
                        timestampMs = (pendingStartFrame.toDouble() * 1000) / 44100,
                    )
                )
                pendingByteCount = 0
                pendingStartFrame += framesPerChunk
            }
        }
        // Two bytes per frame: 8820 bytes read from frame 0 means frame 4410 comes next.
        expectedNextFrame = startFrame + (size / 2)
        return chunks
    }
}
