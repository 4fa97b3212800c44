/*
 * Exposes microphone recording to the JS layer. startRecording checks the file name and
 * permission, builds an AudioRecorder that writes into an app-private directory, and stores the
 * recorder and file as the one active session; stopRecording finalizes the recording and clears
 * that session. While recording, the recorder's PCM callback updates an RMS amplitude and, when
 * emission is on, feeds an accumulator whose chunks are Base64-encoded and posted to the main
 * thread as pcmChunk events. Recovery and deletion first reserve the named file through
 * AudioRecorder and fail if it is still in use. Failures are logged and reported to Sentry with
 * file and audio-route details.
 */
package com.zendavex.v2.capacitor

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.File
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import org.json.JSONException

@CapacitorPlugin(
  name = "NativeAudioRecorder",
  permissions = [
    Permission(
      alias = "microphone",
      strings = [Manifest.permission.RECORD_AUDIO]
    )
  ]
)
/**
 * Exposes Android microphone capture to JS and owns the app-private recording file lifecycle.
 */
class AudioRecorderPlugin : Plugin() {
  companion object {
    private const val TAG = "NativeAudioRecorder"
    private const val RELATIVE_DIRECTORY = "native_audio_recordings"
    /**
     * Allows only letters, digits, underscore and hyphen before ".mp4", so no separator or dot
     * segment can reach the path: "lec_01.mp4" passes, "../x.mp4" and "a.b.mp4" fail.
     */
    private val SAFE_RECORDING_FILE_NAME = Regex("^[A-Za-z0-9_-]+\\.mp4$")
    /**
     * Returned in every file result next to filesystemPath, which is relative to the app's files
     * directory.
     */
    private const val FILESYSTEM_DIRECTORY = "DATA"
    private const val PCM_EVENT_NAME = "pcmChunk"

    // Weak reference to the loaded plugin so other native code can check for an active recording.
    @Volatile
    private var shared: WeakReference<AudioRecorderPlugin>? = null

    /**
     * True from just before the recorder starts until clearRecordingState, and false once this
     * plugin instance has been collected.
     */
    fun hasNativeAudioRecordingInProgress(): Boolean {
      return shared?.get()?.recorder != null
    }
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Volatile because it is read by the companion check and by recorder callbacks as well as by
   * plugin calls.
   */
  @Volatile
  private var recorder: AudioRecorder? = null
  private var recordingFile: File? = null
  private var recordingFilesystemPath: String? = null
  /**
   * Written for each PCM buffer in handlePcmData and read by getRecordingAmplitude.
   */
  @Volatile
  private var latestRecordingAmplitude: Double = 0.0
  private val pcmChunkAccumulator = AndroidPcmChunkAccumulator()
  /**
   * Read again inside runnables posted to the main thread, so turning emission off also drops
   * chunks already queued.
   */
  @Volatile
  private var pcmChunkEmissionEnabled: Boolean = false
  /**
   * Counts emitted chunks from 0 for each session; startRecordingInner and clearRecordingState
   * reset it.
   */
  private var pcmSequenceNumber = 0

  override fun load() {
    shared = WeakReference(this)
  }

  /**
   * fileName defaults to the active session's file, so the stop and teardown paths can leave it
   * out; critical picks the "[Critical] " message prefix and an ERROR rather than WARNING level.
   */
  private fun captureRecordingError(
    stage: String,
    error: Throwable,
    fileName: String? = recordingFile?.name,
    critical: Boolean = true
  ) {
    val audioManager = context.getSystemService(AudioManager::class.java)!!
    val outputFile = fileName?.let { File(context.filesDir, getRelativePath(it)) }
    Sentry.captureException(RuntimeException("${if (critical) "[Critical] " else ""}[Lecture Recorder] $stage: ${error.message}", error)) { scope ->
      scope.setTag("critical", critical.toString())
      scope.level = if (critical) SentryLevel.ERROR else SentryLevel.WARNING
      scope.setTag("feature", "lecture_recorder")
      scope.setTag("recordingStage", stage)
      scope.setExtra("audioFileName", fileName ?: "unknown")
      // The extra's base depends on whether the name starts with "dev_".
      fileName?.let {
        scope.setExtra(
          "recordingUrl",
          if (it.startsWith("dev_")) {
            "https://dev-testing.example/$it"
          } else {
            "https://user-data.example/$it"
          }
        )
      }
      scope.setExtra("isRecording", (recorder?.isRecording == true).toString())
      scope.setExtra("capturedFrameCount", (recorder?.capturedFrameCount ?: 0L).toString())
      // The last muxed presentation time is attached only for failures raised while writing audio.
      if (stage == "audio-write") {
        recorder?.lastMuxedAudioPresentationUs?.let { scope.setExtra("lastMuxedAudioPresentationUs", it.toString()) }
      }
      // Shows whether any output reached disk, how large it is and how much space was left.
      scope.setExtra("fileExists", (outputFile?.exists() == true).toString())
      scope.setExtra("fileBytes", (outputFile?.length() ?: 0L).toString())
      scope.setExtra("availableBytes", context.filesDir.usableSpace.toString())
      scope.setExtra("audioMode", audioManager.mode.toString())
      scope.setExtra("microphoneMuted", audioManager.isMicrophoneMute.toString())
      scope.setExtra("musicActive", audioManager.isMusicActive.toString())
      scope.setExtra("routeInputs", audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).joinToString(",") { it.type.toString() })
      scope.setExtra("routeOutputs", audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString(",") { it.type.toString() })
    }
  }

  private fun getRelativePath(fileName: String): String {
    return "$RELATIVE_DIRECTORY/$fileName"
  }

  private fun isSafeRecordingFileName(fileName: String): Boolean {
    return SAFE_RECORDING_FILE_NAME.matches(fileName)
  }

  /**
   * Rejects the call itself and returns null, so callers just return and the call is settled once.
   */
  private fun recordingFileNameFromCall(call: PluginCall): String? {
    val fileName = call.getString("fileName")
    if (fileName.isNullOrEmpty()) {
      call.reject("fileName is required")
      return null
    }
    if (!isSafeRecordingFileName(fileName)) {
      call.reject("fileName must be a plain .mp4 name")
      return null
    }
    return fileName
  }

  private fun getOutputFile(fileName: String): File {
    // Throws IllegalStateException, which every caller catches as a Throwable and turns into a
    // rejection.
    check(isSafeRecordingFileName(fileName)) { "fileName must be a plain .mp4 name" }
    val directory = File(context.filesDir, RELATIVE_DIRECTORY)
    if (!directory.exists() && !directory.mkdirs()) {
      error("Failed to create native audio recording directory")
    }
    return File(directory, fileName)
  }

  /**
   * filesystemPath falls back to the name-derived path once the session state is cleared; both
   * forms give the same value. The route and session-mode fields are always empty.
   */
  private fun buildResult(file: File, durationSeconds: Double): JSObject {
    val fileExists = file.exists()
    return JSObject().apply {
      put("uri", Uri.fromFile(file).toString())
      put("path", file.absolutePath)
      put("filesystemDirectory", FILESYSTEM_DIRECTORY)
      put("filesystemPath", recordingFilesystemPath ?: getRelativePath(file.name))
      put("durationSeconds", durationSeconds)
      put("mimeType", "audio/mp4")
      put("sampleRate", 44_100)
      put("fileExists", fileExists)
      put("fileSizeBytes", if (fileExists) file.length() else 0L)
      put("routeInputs", "")
      put("routeOutputs", "")
      put("sessionCategory", "android.media.AudioRecord+MediaCodec")
      put("sessionMode", "")
    }
  }

  @PluginMethod
  fun openMicrophoneSettings(call: PluginCall) {
    // Runs on the main thread, where the activity is started and the call settled.
    mainHandler.post {
      try {
        val intent = Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", context.packageName, null)
        )
        activity.startActivity(intent)
        call.resolve()
      } catch (e: Exception) {
        call.reject("Failed to open app settings: ${e.localizedMessage}", e)
      }
    }
  }

  @PluginMethod
  fun startRecording(call: PluginCall) {
    // The name is checked before the permission prompt, so a bad name is rejected without asking
    // the user.
    val fileName = recordingFileNameFromCall(call) ?: return
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "startRecordingPermissionCallback")
      return
    }
    startRecordingInner(call, fileName)
  }

  @PermissionCallback
  private fun startRecordingPermissionCallback(call: PluginCall) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Microphone permission denied")
      return
    }
    // The name is read and checked again from the saved call after the permission result.
    val fileName = recordingFileNameFromCall(call) ?: return
    startRecordingInner(call, fileName)
  }

  private fun startRecordingInner(call: PluginCall, fileName: String) {
    // Either field alone counts as a live session, including one kept after a stop that failed
    // while still running.
    if (recorder != null || recordingFile != null) {
      call.reject("Native audio recording already in progress")
      return
    }

    try {
      val outputFile = getOutputFile(fileName)
      val newRecorder = AudioRecorder(
        outputFile,
        { data, size, startFrame -> handlePcmData(data, size, startFrame) },
        { error ->
          Log.e(TAG, "Native audio recording stopped unexpectedly", error)
          captureRecordingError("audio-write", error, fileName, critical = true)
        },
        onRecoveryStopped = { error ->
          Log.w(TAG, "AAC recovery backup stopped; recording continues", error)
          try {
            // The report runs on its own thread so the recorder's callback returns at once; even a
            // failure to start that thread is only logged, and recording goes on.
            thread(name = "NativeAudioRecoveryReport") {
              try {
                captureRecordingError("recovery-write", error, fileName, critical = false)
              } catch (reportError: Throwable) {
                Log.e(TAG, "Failed to report AAC recovery backup stop", reportError)
              }
            }
          } catch (reportError: Throwable) {
            Log.e(TAG, "Failed to start AAC recovery report thread", reportError)
          }
        }
      )
      // Session state is set before start(), so PCM callbacks arriving right away see a reset
      // accumulator and counter, and the failure path can clear it all.
      recorder = newRecorder
      recordingFile = outputFile
      recordingFilesystemPath = getRelativePath(fileName)
      pcmSequenceNumber = 0
      pcmChunkAccumulator.reset(0)
      latestRecordingAmplitude = 0.0
      newRecorder.start()
      val result = buildResult(outputFile, 0.0)
      result.put("started", true)
      call.resolve(result)
    } catch (e: SecurityException) {
      // A permission failure is rejected without a Sentry report.
      clearRecordingState()
      call.reject("Microphone permission denied")
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to start native audio recording", e)
      captureRecordingError("native-start", e, fileName, critical = true)
      try {
        // recorder may still be null if construction failed; errors from stop are swallowed so the
        // call is still rejected.
        recorder?.stop()
      } catch (_: Throwable) {
      }
      clearRecordingState()
      call.reject("Failed to start native audio recording: ${e.message}")
    }
  }

  /**
   * The amplitude is updated for every buffer; chunks are built only while emission is on.
   */
  internal fun handlePcmData(data: ByteArray, size: Int, startFrame: Long) {
    updateRecordingAmplitude(data, size)
    if (!pcmChunkEmissionEnabled) return
    for (chunk in pcmChunkAccumulator.append(data, size, startFrame)) {
      // Sequence numbers are assigned here, in capture order, before delivery is posted to the
      // main thread.
      val sequenceNumber = pcmSequenceNumber++
      val event = JSObject().apply {
        put("dataBase64", Base64.encodeToString(chunk.data, Base64.NO_WRAP))
        put("sampleRate", 44_100)
        put("channelCount", 1)
        put("encoding", "pcm_s16le")
        put("sequenceNumber", sequenceNumber)
        put("timestampMs", chunk.timestampMs)
      }
      mainHandler.post {
        // Emission may have been disabled after this chunk was queued.
        if (pcmChunkEmissionEnabled && hasListeners(PCM_EVENT_NAME)) {
          notifyListeners(PCM_EVENT_NAME, event)
        }
      }
    }
  }

  private fun updateRecordingAmplitude(data: ByteArray, size: Int) {
    val sampleCount = size / 2
    if (sampleCount == 0) return
    var sumSquares = 0.0
    // RMS over mono signed 16-bit little-endian samples, clamped to [0, 1].
    for (i in 0 until sampleCount * 2 step 2) {
      // Joins two bytes little-endian into a signed sample: 0x00, 0x40 gives 16384, or 0.5; a
      // constant 0.5 signal has an RMS of 0.5. A trailing odd byte is ignored because sampleCount
      // is size / 2.
      val sample = ((data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)).toShort() / 32768.0
      sumSquares += sample * sample
    }
    // Only -32768 reaches 1.0, so the clamp just bounds the result.
    latestRecordingAmplitude = kotlin.math.sqrt(sumSquares / sampleCount).coerceIn(0.0, 1.0)
  }

  @PluginMethod
  fun setPcmChunkEmissionEnabled(call: PluginCall) {
    // A missing flag counts as false.
    val enabled = call.getBoolean("enabled") ?: false
    pcmChunkEmissionEnabled = enabled
    if (!enabled) {
      pcmChunkAccumulator.reset()
    } else {
      // Restarts the accumulator at the current captured frame count (0 when idle), so new chunk
      // timestamps line up with the recording position.
      pcmChunkAccumulator.reset(recorder?.capturedFrameCount ?: 0)
    }
    val result = JSObject().apply { put("enabled", enabled) }
    call.resolve(result)
  }

  @PluginMethod
  fun getRecordingAmplitude(call: PluginCall) {
    val result = JSObject().apply { put("amplitude", currentRecordingAmplitude()) }
    call.resolve(result)
  }

  /**
   * A stale value left by a stopped or failed recorder is reported as 0.
   */
  fun currentRecordingAmplitude(): Double = if (recorder?.isRecording == true) {
    latestRecordingAmplitude
  } else {
    0.0
  }

  @PluginMethod
  fun stopRecording(call: PluginCall) {
    // Fields are read once so the checks and the finalize step use the same session.
    val currentRecorder = recorder
    val outputFile = recordingFile
    if (currentRecorder == null || outputFile == null) {
      call.reject("No native audio recording in progress")
      return
    }

    var stopError: Throwable? = null
    val durationSeconds = try {
      currentRecorder.stop()
    } catch (error: Throwable) {
      stopError = error
      Log.e(TAG, "Failed to stop native audio recording cleanly", error)
      captureRecordingError("native-stop", error, critical = true)
      // If the recorder did stop despite the error, its duration is used and the call resolves
      // with the error included.
      if (!currentRecorder.isStopped) {
        // The recorder is still running; keep the state so a later stop can retry.
        call.reject("Failed to finalize native audio recording: ${error.message}")
        return
      }
      currentRecorder.durationSeconds()
    }

    val result = buildResult(outputFile, durationSeconds)
    // An error the recorder hit before the stop is passed back in the resolved result, not as a
    // rejection.
    val terminalError = stopError ?: currentRecorder.terminalError
    if (terminalError != null) {
      result.put("error", terminalError.message ?: terminalError.javaClass.simpleName)
    }
    call.resolve(result)
    // The session is cleared only after a stop that succeeded or a recorder that reports itself
    // stopped.
    clearRecordingState()
  }

  @PluginMethod
  fun recoverRecording(call: PluginCall) {
    val fileName = recordingFileNameFromCall(call) ?: return
    try {
      val outputFile = getOutputFile(fileName)
      // The reservation fails while a recorder still holds the file. It is released in the
      // worker's finally block, or at once if the thread cannot start.
      check(AudioRecorder.tryReserveRecordingFile(outputFile)) { "Recording file is still in use" }
      try {
        val recoveryThread = Thread({
          try {
            val duration = AudioRecordingRecovery.recover(outputFile)
            val result = JSObject().apply {
              put("recovered", duration != null)
              duration?.let { put("durationSeconds", it) }
            }
            // The call is settled from the background recovery thread.
            call.resolve(result)
          } catch (e: Throwable) {
            Log.e(TAG, "Failed to recover native audio recording", e)
            captureRecordingError("native-recovery", e, fileName, critical = true)
            call.reject("Failed to recover native audio recording: ${e.message}")
          } finally {
            AudioRecorder.releaseRecordingFile(outputFile)
          }
        }, "ZendaVexNativeAudioRecovery")
        recoveryThread.start()
      } catch (error: Throwable) {
        AudioRecorder.releaseRecordingFile(outputFile)
        throw error
      }
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to recover native audio recording", e)
      captureRecordingError("native-recovery", e, fileName, critical = true)
      call.reject("Failed to recover native audio recording: ${e.message}")
    }
  }

  @PluginMethod
  fun deleteRecording(call: PluginCall) {
    val fileName = recordingFileNameFromCall(call) ?: return
    try {
      val outputFile = getOutputFile(fileName)
      // The delete runs on the calling thread, and the reservation is released even if it fails.
      check(AudioRecorder.tryReserveRecordingFile(outputFile)) { "Recording file is still in use" }
      try {
        AudioRecordingRecovery.deleteRecording(outputFile)
        call.resolve()
      } finally {
        AudioRecorder.releaseRecordingFile(outputFile)
      }
    } catch (e: Throwable) {
      Log.e(TAG, "Failed to delete native audio recording", e)
      captureRecordingError("native-delete", e, fileName, critical = true)
      call.reject("Failed to delete native audio recording: ${e.message}")
    }
  }

  @PluginMethod
  @Throws(JSONException::class)
  fun getRecordingStatus(call: PluginCall) {
    val currentRecorder = recorder
    val outputFile = recordingFile
    // Reports only the active session; hasRecoverableRecording is false when no session file is
    // set.
    val durationSeconds = currentRecorder?.durationSeconds() ?: 0.0
    val result = JSObject().apply {
      put("isRecording", currentRecorder?.isRecording == true)
      put("durationSeconds", durationSeconds)
      put("hasRecoverableRecording", outputFile?.exists() == true)
    }

    outputFile?.let {
      val fileResult = buildResult(it, durationSeconds)
      // Copies the file fields over the status fields, and durationSeconds is written again with
      // the same value.
      fileResult.keys().forEach { key -> result.put(key, fileResult.get(key)) }
    }
    currentRecorder?.terminalError?.let { error ->
      result.put("error", error.message ?: error.javaClass.simpleName)
    }
    call.resolve(result)
  }

  /**
   * Does not stop the recorder, so callers stop it first.
   */
  private fun clearRecordingState() {
    recorder = null
    recordingFile = null
    recordingFilesystemPath = null
    pcmSequenceNumber = 0
    latestRecordingAmplitude = 0.0
    pcmChunkAccumulator.reset()
  }

  override fun handleOnDestroy() {
    try {
      // Teardown clears the state even when stop fails, so a recorder that failed to stop is no
      // longer reachable from this plugin.
      recorder?.stop()
    } catch (error: Throwable) {
      Log.e(TAG, "Failed to stop native recorder during teardown", error)
      captureRecordingError("native-teardown", error, critical = true)
    }
    clearRecordingState()
    super.handleOnDestroy()
  }

}
