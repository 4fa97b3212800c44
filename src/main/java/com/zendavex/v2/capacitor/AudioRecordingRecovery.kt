/*
 * Keeps a crash-recovery copy of encoded AAC frames beside a recording, then rebuilds a playable
 * MP4 from that copy after a crash. Callers pass frames to writeSample, which queues framed
 * copies. One background thread drains the queue in batches and appends them to the file, syncing
 * about once per second. The first failure is kept in a shared reference and stops further
 * queuing. The companion's recover reads the frames back, muxes them into a temporary file, checks
 * it and atomically moves it over the output.
 */
package com.zendavex.v2.capacitor

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class AudioRecordingRecovery(outputFile: File) : AutoCloseable {
  private val file = recoveryFile(outputFile)
  private val stream = FileOutputStream(file)
  /**
   * Queue filled by callers and drained only by the writer thread; endOfStream is the only marker
   * placed in it.
   */
  private val samples = LinkedBlockingQueue<ByteArray>()
  /**
   * Bytes queued but not yet written, so enqueue can bound memory when storage is slow.
   */
  private val pendingBytes = AtomicLong(0)
  /**
   * Found by identity (===), so no real frame can be mistaken for it, since every frame holds at
   * least 7 bytes.
   */
  private val endOfStream = ByteArray(0)
  /**
   * The first error wins through compareAndSet; later errors are dropped.
   */
  private val failure = AtomicReference<Throwable?>(null)
  private val reportedFailure = AtomicBoolean(false)
  @Volatile private var closed = false

  /**
   * Each pass blocks for one frame, then takes whatever else is queued, so slow writes turn into
   * fewer, larger writes.
   */
  private val writer = Thread({
    var lastSyncMilliseconds = SystemClock.elapsedRealtime()

    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
      val batch = ArrayList<ByteArray>()
      var closing = false
      while (!closing && failure.get() == null) {
        batch.add(samples.take())
        samples.drainTo(batch)
        // Frames queued after the marker are dropped, and the loop ends after this write.
        val markerIndex = batch.indexOfFirst { it === endOfStream }
        val buffers = if (markerIndex >= 0) {
          closing = true
          batch.subList(0, markerIndex)
        } else {
          batch
        }
        val totalSize = buffers.sumOf(ByteArray::size)
        val combined = ByteArray(totalSize)
        var offset = 0
        for (sample in buffers) {
          sample.copyInto(combined, offset)
          offset += sample.size
        }
        batch.clear()
        stream.write(combined)
        pendingBytes.addAndGet(-totalSize.toLong())
        val now = SystemClock.elapsedRealtime()
        // Syncs at most once per elapsed second, which bounds how much a crash can lose without
        // forcing a disk flush on every write.
        if (now - lastSyncMilliseconds >= 1_000) {
          stream.fd.sync()
          lastSyncMilliseconds = now
        }
      }
      // A final sync, so a cleanly closed copy is fully on disk.
      stream.fd.sync()
    } catch (error: Throwable) {
      failure.compareAndSet(null, error)
    } finally {
      // The queue is cleared even on failure so queued frames are not held in memory.
      samples.clear()
      try {
        stream.close()
      } catch (error: Throwable) {
        failure.compareAndSet(null, error)
      }
    }
  }, "NativeAudioRecoveryWriter")

  init {
    writer.start()
  }

  /**
   * Returns the stored failure to exactly one caller; every other call returns null.
   */
  fun writeSample(sample: ByteBuffer): Throwable? {
    if (failure.get() == null && !closed) enqueue(sample)
    val error = failure.get() ?: return null
    return if (reportedFailure.compareAndSet(false, true)) error else null
  }

  private fun enqueue(sample: ByteBuffer) {
    // Each frame is stored behind a 7-byte ADTS header.
    val frameLength = sample.remaining() + 7
    // 8191 is the largest value the 13-bit ADTS length can hold; a 500-byte sample gives 507 and
    // passes.
    if (frameLength > 8191) {
      stop(IllegalStateException("AAC frame exceeds ADTS size limit"))
      return
    }
    // Caps queued data at 4,194,304 bytes; once that is reached, recovery stops instead of growing
    // memory.
    if (pendingBytes.get() + frameLength > MAX_PENDING_BYTES) {
      stop(IllegalStateException(
        "AAC recovery storage fell too far behind; recording continues without crash recovery",
      ))
      return
    }
    val framed = ByteArray(frameLength)
    byteArrayOf().copyInto(framed)
    // duplicate() reads the payload without moving the caller's buffer position.
    sample.duplicate().get(framed, 7, sample.remaining())
    pendingBytes.addAndGet(frameLength.toLong())
    samples.offer(framed)
  }

  /**
   * After this, writeSample queues nothing more, and the writer waits until close offers the
   * marker.
   */
  private fun stop(error: Throwable) {
    failure.compareAndSet(null, error)
    samples.clear()
  }

  @Synchronized
  override fun close() {
    if (!closed) {
      closed = true
      samples.offer(endOfStream)
    }
    var interrupted = false
    while (writer.isAlive) {
      try {
        writer.join()
      } catch (_: InterruptedException) {
        interrupted = true
      }
    }
    if (interrupted) Thread.currentThread().interrupt()
  }

  companion object {
    private const val MAX_PENDING_BYTES = 4 * 1024 * 1024L

    fun recoveryFile(outputFile: File) = File(outputFile.path + "")

    /**
     * Throws if any of the three files exists and cannot be deleted; missing files are skipped.
     */
    fun deleteRecording(outputFile: File) {
      for (file in listOf(
        outputFile,
        recoveryFile(outputFile),
        File("${outputFile.path}.recovering"),
      )) {
        check(!file.exists() || file.delete()) {
          "Failed to delete recording artifact: ${file.name}"
        }
      }
    }

    /**
     * Returns null when there is no recovery copy, and otherwise the recovered length in seconds.
     */
    fun recover(outputFile: File): Double? {
      val source = recoveryFile(outputFile)
      if (!source.exists()) return null
      val temporary = File("${outputFile.path}.recovering")
      val muxer = MediaMuxer(temporary.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val track: Int
      try {
        track = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1).apply {
          setByteBuffer("", ByteBuffer.wrap(byteArrayOf()))
        })
        muxer.start()
      } catch (error: Throwable) {
        muxer.release()
        throw error
      }
      var frameCount = 0L

      try {
        RandomAccessFile(source, "").use { input ->
          val header = ByteArray(7)
          // Stops at a partial trailing header; a crash can leave one.
          while (input.length() - input.filePointer >= header.size) {
            input.readFully(header)
            val validHeader = header[0].toInt() and 0xff == 0xff &&
              header[1].toInt() and 0xff == 0xf1 &&
              header[2].toInt() and 0xff == 0x50 &&
              header[3].toInt() and 0xc0 == 0x40
            check(validHeader) { "Invalid AAC recovery frame" }
            // Joins the 13-bit length across bytes 3 to 5: bytes 0x41, 0x02, 0x20 give 2048 | 16 |
            // 1 = 2065.
            val frameLength = ((header[3].toInt() and 0x03) shl 11) or
              ((header[4].toInt() and 0xff) shl 3) or
              ((header[5].toInt() and 0xe0) shr 5)
            check(frameLength > header.size) { "Empty AAC recovery frame" }
            val aacLength = frameLength - header.size
            // A frame cut short by a crash ends recovery; the frames before it are kept.
            if (input.length() - input.filePointer < aacLength) break
            val aac = ByteArray(aacLength)
            input.readFully(aac)
            // Each frame holds 1024 samples, so frame 1 is stamped 1024000000 / 44100 = 23219 µs.
            val info = MediaCodec.BufferInfo().apply {
              set(
                0,
                aac.size,
                frameCount * 1_024 * 1_000_000 / 44_100,
                0,
              )
            }
            muxer.writeSampleData(track, ByteBuffer.wrap(aac), info)
            frameCount++
          }
        }

        // An empty or fully truncated copy fails here, not after producing an empty MP4.
        check(frameCount > 0) { "No complete AAC frames available for recovery" }
        muxer.stop()
      } catch (error: Throwable) {
        muxer.release()
        throw error
      }
      muxer.release()
      // Append mode opens the file without truncating it, so the muxer's output is synced to disk
      // before it is moved.
      FileOutputStream(temporary, true).use { it.fd.sync() }
      // Reads the result back, and the output is replaced only if one AAC track with a readable
      // sample is present.
      val validation = MediaExtractor()
      try {
        validation.setDataSource(temporary.path)
        check(validation.trackCount == 1) { "Recovered recording has no audio track" }
        check(
          validation.getTrackFormat(0).getString(MediaFormat.KEY_MIME) ==
            MediaFormat.MIMETYPE_AUDIO_AAC,
        ) { "Recovered recording has an invalid audio track" }
        validation.selectTrack(0)
        check(validation.readSampleData(ByteBuffer.allocate(8_192), 0) > 0) {
          "Recovered recording has no playable audio samples"
        }
      } finally {
        validation.release()
      }
      // On failure the output file is untouched, and the temporary file stays for deleteRecording
      // to remove.
      Files.move(
        temporary.toPath(),
        outputFile.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
      check(!source.exists() || source.delete()) { "Failed to delete recording artifact: ${source.name}" }
      // 431 frames give 431 × 1024 / 44100 ≈ 10.008 seconds.
      return frameCount * 1_024.0 / 44_100
    }
  }
}
