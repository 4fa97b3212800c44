/*
 * start reserves the output file in a set shared by every instance, opens the microphone, encoder,
 * muxer and recovery backup, and then runs capture on its own thread. That thread reads PCM,
 * advances capturedFrameCount and feeds each read through encode, which alternates queuing input
 * with drain; drain starts the muxer on the encoder's format change and writes the encoded
 * samples. stop clears isRecording, joins the thread, sends end of stream unless capture failed or
 * never ran, and then releases every resource before freeing the reservation.
 */
package com.zendavex.v2.capacitor

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Process
import java.io.File

/**
 * Records the microphone (AudioRecord, 44.1 kHz mono PCM16) through an AAC-LC encoder into an MP4
 * file. Each PCM read is handed to onPcmData with the index of its first frame; each encoded sample
 * is muxed into the file and also written to the file's AudioRecordingRecovery backup.
 */
internal class AudioRecorder(
  private val outputFile: File,
  private val onPcmData: (ByteArray, Int, Long) -> Unit,
  private val onError: (Throwable) -> Unit,
  private val onRecoveryStopped: (Throwable) -> Unit = {},
) {
  companion object {
    private const val SAMPLE_RATE = 44_100
    /**
     * 4,096 bytes is 2,048 mono 16-bit frames, about 46 ms; it also caps the encoder's input size.
     */
    private const val READ_BYTES = 4_096
    private const val TIMEOUT_US = 10_000L

    // Files held by an active recorder or by a recover/delete call.
    private val reservedFiles = HashSet<String>()

    fun tryReserveRecordingFile(file: File): Boolean =
      synchronized(reservedFiles) { reservedFiles.add(file.absolutePath) }

    fun releaseRecordingFile(file: File) {
      synchronized(reservedFiles) { reservedFiles.remove(file.absolutePath) }
    }
  }

  @Volatile var isRecording = false
    private set
  @Volatile var isStopped = false
    private set
  // Counts frames, not bytes: each read adds read / 2, because a mono PCM16 frame is two bytes.
  @Volatile var capturedFrameCount = 0L
    private set
  @Volatile var lastMuxedAudioPresentationUs: Long? = null
    private set
  @Volatile var terminalError: Throwable? = null
    private set

  private var reserved = false
  private var audioRecord: AudioRecord? = null
  private var codec: MediaCodec? = null
  private var muxer: MediaMuxer? = null
  private var recovery: AudioRecordingRecovery? = null
  private var track = -1
  private var captureThread: Thread? = null
  // Reused by every dequeueOutputBuffer call; the capture thread uses it while recording, and stop
  // uses it only after the join.
  private val info = MediaCodec.BufferInfo()

  @SuppressLint("MissingPermission")
  fun start() {
    check(tryReserveRecordingFile(outputFile)) { "Recording file is still in use" }
    reserved = true
    val minBufferSize = AudioRecord.getMinBufferSize(
      SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
    )
    val record = AudioRecord(
      MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufferSize, READ_BYTES * 2),
    )
    audioRecord = record
    // Each resource is stored in its field as soon as it exists, so stop's release steps reach
    // whatever start created before a check failed.
    check(record.state == AudioRecord.STATE_INITIALIZED) { "Microphone could not be opened" }
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_BYTES)
    }
    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    codec = encoder
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    encoder.start()
    muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    recovery = AudioRecordingRecovery(outputFile)
    record.startRecording()
    check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Microphone is in use" }
    // Set before the thread starts; otherwise the capture loop could see false and exit at once.
    isRecording = true
    captureThread = Thread(::capture, "NativeAudioCapture").also { it.start() }
  }

  private fun capture() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    val buffer = ByteArray(READ_BYTES)
    try {
      while (isRecording) {
        val read = audioRecord!!.read(buffer, 0, buffer.size)
        check(read >= 0) { "AudioRecord read failed: $read" }
        if (read == 0) continue
        // startFrame is the index of the buffer's first frame: after three full reads it is 6,144,
        // and the count becomes 8,192.
        val startFrame = capturedFrameCount
        capturedFrameCount = startFrame + read / 2
        onPcmData(buffer, read, startFrame)
        encode(buffer, read, startFrame)
      }
    } catch (error: Throwable) {
      // Recorded before onError runs on the capture thread, so that stop can see the failure and
      // skip end of stream.
      terminalError = error
      isRecording = false
      onError(error)
    }
  }

  // Converts a frame index to integer microseconds: frame 2,048 gives 2,048,000,000 / 44,100 =
  // 46,439 µs, truncated.
  private fun presentationUs(frame: Long) = frame * 1_000_000 / SAMPLE_RATE

  private fun encode(data: ByteArray, size: Int, startFrame: Long) {
    val encoder = codec!!
    var offset = 0
    while (offset < size) {
      val index = encoder.dequeueInputBuffer(TIMEOUT_US)
      if (index >= 0) {
        val input = encoder.getInputBuffer(index)!!
        input.clear()
        // One read may span several input buffers; each chunk is stamped from its own first frame,
        // startFrame + offset / 2.
        val count = minOf(size - offset, input.remaining())
        input.put(data, offset, count)
        encoder.queueInputBuffer(index, 0, count, presentationUs(startFrame + offset / 2), 0)
        offset += count
      }
      drain(untilEndOfStream = false)
    }
  }

  private fun drain(untilEndOfStream: Boolean) {
    val encoder = codec!!
    while (true) {
      val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The muxer cannot take samples before it starts, so it starts as soon as the encoder's
        // format gives it a track.
        track = muxer!!.addTrack(encoder.outputFormat)
        muxer!!.start()
      } else if (index >= 0) {
        val output = encoder.getOutputBuffer(index)!!
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
          output.position(info.offset).limit(info.offset + info.size)
          muxer!!.writeSampleData(track, output, info)
          lastMuxedAudioPresentationUs = info.presentationTimeUs
          // A non-null result from writeSample goes to onRecoveryStopped; the muxed file keeps
          // recording.
          recovery?.writeSample(output)?.let(onRecoveryStopped)
        }
        encoder.releaseOutputBuffer(index, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
      } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEndOfStream) {
        return
      }
    }
  }

  private fun finishEncoding() {
    val encoder = codec!!
    while (true) {
      val index = encoder.dequeueInputBuffer(TIMEOUT_US)
      if (index >= 0) {
        // Queues an empty input flagged as end of stream, stamped at the final frame count; drain
        // runs while no input buffer is free.
        encoder.queueInputBuffer(
          index, 0, 0, presentationUs(capturedFrameCount), MediaCodec.BUFFER_FLAG_END_OF_STREAM,
        )
        break
      }
      drain(untilEndOfStream = false)
    }
    drain(untilEndOfStream = true)
  }

  /** Stops capture, finishes the file and returns the recorded duration in seconds. */
  fun stop(): Double {
    if (isStopped) return durationSeconds()
    isRecording = false
    // Joining before touching the codec lets the current read and encode finish on the capture
    // thread.
    captureThread?.join()
    try {
      audioRecord?.stop()
      if (captureThread != null && terminalError == null) finishEncoding()
      if (track >= 0) muxer!!.stop()
    } finally {
      // Each release is guarded separately so that one failure does not skip the rest; an
      // exception from the try block still propagates.
      quietly { audioRecord?.release() }
      quietly { codec?.stop() }
      quietly { codec?.release() }
      quietly { muxer?.release() }
      quietly { recovery?.close() }
      if (reserved) releaseRecordingFile(outputFile)
      isStopped = true
    }
    return durationSeconds()
  }

  fun durationSeconds(): Double = capturedFrameCount.toDouble() / SAMPLE_RATE

  private inline fun quietly(block: () -> Unit) {
    try {
      block()
    } catch (_: Throwable) {
    }
  }
}
