/*
 * Holds one emitted PCM chunk's bytes and its start time in milliseconds.
 */
package com.zendavex.v2.capacitor

internal data class AndroidPcmChunk(
    val data: ByteArray,
    val timestampMs: Double,
)
