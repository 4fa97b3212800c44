package com.zendavex.v2.capacitor

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import com.getcapacitor.JSObject
import com.zendavex.v2.testing.Microphone
import com.zendavex.v2.testing.PluginHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the NativeAudioRecorder plugin through a Capacitor Bridge, with the microphone and AAC encoder shadowed. */
@RunWith(RobolectricTestRunner::class)
class AudioRecorderPluginTest {
  private lateinit var host: PluginHost

  @Before
  fun setUp() {
    Microphone.install()
    host = PluginHost(AudioRecorderPlugin::class.java)
  }

  @After
  fun tearDown() {
    host.close()
  }

  private fun send(method: String, data: JSObject = JSObject()) = host.call("NativeAudioRecorder", method, data)

  /** The answer's data, with "success" telling whether the call resolved. */
  private fun response(answer: PluginHost.Answer) = answer.data.put("success", answer.success)

  private fun call(method: String, data: JSObject = JSObject()) = response(host.answer(send(method, data)))

  private fun named(fileName: String) = JSObject().put("fileName", fileName)

  private fun assertRejected(response: JSObject, message: String) {
    assertFalse(response.toString(), response.getBool("success")!!)
    assertEquals(message, response.getString("message"))
  }

  @Test
  fun recordsStreamsPcmChunksInSequenceAndStops() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val listener = host.listen("NativeAudioRecorder", "pcmChunk")
    assertTrue(call("setPcmChunkEmissionEnabled", JSObject().put("enabled", true)).getBool("enabled")!!)

    val started = call("startRecording", named("lecture_1.mp4"))
    assertTrue(started.toString(), started.getBool("started")!!)
    assertEquals("native_audio_recordings/lecture_1.mp4", started.getString("filesystemPath"))

    for (sequence in 0 until 3) {
      val chunk = host.answers(listener, sequence + 1)[sequence].data
      assertEquals(sequence, chunk.getInteger("sequenceNumber"))
      assertEquals(sequence * 100.0, chunk.getDouble("timestampMs"), 1e-9)
      val pcm = Base64.decode(chunk.getString("dataBase64"), Base64.NO_WRAP)
      val expected = ByteArray(8_820)
      for (i in 0 until 4_410) {
        val value = Microphone.sample(sequence * 4_410L + i)
        expected[2 * i] = value.toByte()
        expected[2 * i + 1] = (value shr 8).toByte()
      }
      assertTrue("chunk $sequence holds frames ${sequence * 4_410} on", pcm.contentEquals(expected))
    }

    val status = call("getRecordingStatus")
    assertTrue(status.getBool("isRecording")!!)
    assertTrue(status.getDouble("durationSeconds") >= 0.3)
    assertTrue(status.getBool("hasRecoverableRecording")!!)
    assertEquals(0.5, call("getRecordingAmplitude").getDouble("amplitude"), 1e-9)

    assertRejected(call("startRecording", named("lecture_2.mp4")), "Native audio recording already in progress")
    assertRejected(
      call("deleteRecording", named("lecture_1.mp4")),
      "Failed to delete native audio recording: Recording file is still in use",
    )

    val stopped = call("stopRecording")
    val file = File(RuntimeEnvironment.getApplication().filesDir, "native_audio_recordings/lecture_1.mp4")
    assertEquals(file.absolutePath, stopped.getString("path"))
    assertTrue(stopped.getBool("fileExists")!!)
    assertTrue(stopped.getLong("fileSizeBytes") > 0)
    assertTrue(stopped.getDouble("durationSeconds") >= status.getDouble("durationSeconds"))
    assertFalse(stopped.has("error"))
    assertEquals(0.0, call("getRecordingAmplitude").getDouble("amplitude"), 0.0)
    assertFalse(call("getRecordingStatus").getBool("isRecording")!!)

    assertTrue(call("deleteRecording", named("lecture_1.mp4")).getBool("success")!!)
    assertFalse(file.exists())
  }

  @Test
  fun rejectsBadNamesAndStopWithoutRecording() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertRejected(call("startRecording", named("../x.mp4")), "fileName must be a plain .mp4 name")
    assertRejected(call("startRecording", named("a.wav")), "fileName must be a plain .mp4 name")
    assertRejected(call("startRecording", named("")), "fileName is required")
    assertRejected(call("stopRecording"), "No native audio recording in progress")
  }

  @Test
  fun rejectsStartWhenMicrophonePermissionIsDenied() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val start = send("startRecording", named("lecture_1.mp4"))
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), host.answerPermissions(PackageManager.PERMISSION_DENIED))
    assertRejected(response(host.answer(start)), "Microphone permission denied")
    assertFalse(call("getRecordingStatus").getBool("isRecording")!!)
  }
}
