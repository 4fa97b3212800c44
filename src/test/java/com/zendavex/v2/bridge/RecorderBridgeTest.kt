/*
 * Exercises the native audio recorder plugin under Robolectric: the permission prompt, starting
 * and stopping a take, status, amplitude, PCM chunk events, recovery and deletion.
 * Microphone.install runs before each test. recording() builds the usual starting point by
 * granting RECORD_AUDIO, starting lecture_1.mp4 and polling the amplitude until the microphone has
 * been heard. Takes live under native_audio_recordings in the app's files directory, checked both
 * by relative and absolute path. Tests stop the takes they start, and the @After hook gives the
 * next test a fresh process.
 */
package com.zendavex.v2.bridge

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.Microphone
import com.zendavex.v2.testing.rejected
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class RecorderBridgeTest {
    private val recorder = "NativeAudioRecorder"
    /**
     * The one take name used throughout; the options object is shared and only read.
     */
    private val take = JSONObject().put("fileName", "lecture_1.mp4")

    @Before
    fun microphone() = Microphone.install()

    @After
    fun endProcess() = AppStart.freshProcess()

    /** The app, started with the microphone allowed and a take running that has heard the microphone. */
    private fun recording(): AppStart = AppStart().also {
        shadowOf(it.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(it.call(recorder, "startRecording", take).getBoolean("success"))
        // Polls at most 500 times; if no level above zero shows up, first throws and the test
        // fails instead of waiting forever.
        generateSequence { it.data("getRecordingAmplitude").getDouble("amplitude") }.take(500).first { level -> level > 0 }
    }

    /**
     * Returns only the data object of a reply, so a rejected call fails here with a JSON error
     * rather than an assertion.
     */
    private fun AppStart.data(method: String, options: JSONObject = JSONObject()) =
        call(recorder, method, options).getJSONObject("data")

    @Test
    fun openMicrophoneSettingsShowsTheAppsDetails() {
        val start = AppStart()
        assertTrue(start.call(recorder, "openMicrophoneSettings").getBoolean("success"))
        val settings = shadowOf(start.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.zendavex.v2", settings.dataString)
    }

    @Test
    fun startRecordingAsksForTheMicrophoneThenStarts() {
        val start = AppStart()
        val id = start.post(recorder, "startRecording", take)
        start.call("WebView", "getServerBasePath") // plugin calls run in order: the prompt is up
        val asked = shadowOf(start.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(start.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission is granted in the shadow app before the result is delivered, so both the
        // prompt result and the app's permission state say granted.
        start.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = start.replies(id).single().getJSONObject("data")
        assertTrue(started.getBoolean("started"))
        assertEquals("native_audio_recordings/lecture_1.mp4", started.getString("filesystemPath"))
        start.call(recorder, "stopRecording")
    }

    @Test
    fun startRecordingRejectsWhenTheMicrophoneIsDenied() {
        val start = AppStart()
        val id = start.post(recorder, "startRecording", take)
        start.call("WebView", "getServerBasePath")
        val asked = shadowOf(start.activity).lastRequestedPermission
        // Nothing is granted here, so the pending call rejects and no take is left running.
        start.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission denied", start.replies(id).single().rejected())
        assertFalse(start.data("getRecordingStatus").getBoolean("isRecording"))
    }

    @Test
    fun startRecordingRefusesBadNamesAndASecondTakeAndStopNeedsATake() {
        val start = recording()
        // putOpt drops a null fileName, so refused("stopRecording") sends options with no name at
        // all.
        fun refused(method: String, fileName: String? = null) = start.call(recorder, method, JSONObject().putOpt("fileName", fileName)).rejected()
        assertEquals("Native audio recording already in progress", refused("startRecording", "lecture_2.mp4"))
        // The file of a running take cannot be deleted, and the error gives that reason.
        assertEquals("Failed to delete native audio recording: Recording file is still in use", refused("deleteRecording", "lecture_1.mp4"))
        start.call(recorder, "stopRecording")
        assertEquals("No native audio recording in progress", refused("stopRecording"))
        // With the recorder idle again, the name rules are checked: a path component or a non-.mp4
        // extension is refused, and an empty name counts as missing.
        assertEquals("fileName must be a plain .mp4 name", refused("startRecording", "../x.mp4"))
        assertEquals("fileName must be a plain .mp4 name", refused("startRecording", "a.wav"))
        assertEquals("fileName is required", refused("startRecording", ""))
    }

    @Test
    fun stopRecordingFinishesTheFile() {
        val start = recording()
        val stopped = start.data("stopRecording")
        // stopRecording reports the absolute path, while startRecording and getRecordingStatus
        // report the path relative to the files directory.
        assertEquals(File(start.app.filesDir, "native_audio_recordings/lecture_1.mp4").path, stopped.getString("path"))
        assertTrue(stopped.getBoolean("fileExists"))
        assertTrue(stopped.getLong("fileSizeBytes") > 0)
        assertTrue(stopped.getDouble("durationSeconds") > 0)
        assertFalse(stopped.has("error"))
    }

    @Test
    fun getRecordingStatusFollowsTheTake() {
        val start = recording()
        val status = start.data("getRecordingStatus")
        assertTrue(status.getBoolean("isRecording"))
        // hasRecoverableRecording is already true while the take is still running.
        assertTrue(status.getBoolean("hasRecoverableRecording"))
        assertEquals("native_audio_recordings/lecture_1.mp4", status.getString("filesystemPath"))
        start.call(recorder, "stopRecording")
        val after = start.data("getRecordingStatus")
        assertFalse(after.getBoolean("isRecording"))
        // Once stopped, the status no longer carries a path.
        assertFalse(after.has("filesystemPath"))
    }

    @Test
    fun getRecordingAmplitudeIsTheMicrophonesLevel() {
        val start = recording()
        assertEquals(0.5, start.data("getRecordingAmplitude").getDouble("amplitude"), 1e-9)
        start.call(recorder, "stopRecording")
        // With no take running, the amplitude must be exactly zero, with no tolerance.
        assertEquals(0.0, start.data("getRecordingAmplitude").getDouble("amplitude"), 0.0)
    }

    @Test
    fun pcmChunksCarryTheMicrophoneInSequence() {
        val start = AppStart()
        val chunks = start.listen(recorder, "pcmChunk")
        // The listener is registered and emission switched on before the take starts, so the first
        // chunk is caught.
        start.call(recorder, "setPcmChunkEmissionEnabled", JSONObject().put("enabled", true))
        // Granting up front lets startRecording go ahead without a prompt, so a plain call is
        // enough.
        shadowOf(start.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start.call(recorder, "startRecording", take)
        // Waits for the first two pcmChunk events.
        val events = start.replies(chunks, 2).map { it.getJSONObject("data") }
        start.call(recorder, "stopRecording")
        assertEquals(listOf(0, 1), events.map { it.getInt("sequenceNumber") })
        // Timestamps step by 100 ms per chunk, matching 4,410 frames at 44,100 Hz.
        assertEquals(listOf(0.0, 100.0), events.map { it.getDouble("timestampMs") })
        assertEquals(listOf(44_100, 1), listOf(events[0].getInt("sampleRate"), events[0].getInt("channelCount")))
        // With one channel and two bytes per frame, the 4,410 frames of a chunk make the 8,820
        // bytes checked below.
        val pcm = Base64.decode(events[1].getString("dataBase64"), Base64.NO_WRAP)
        // 4410 frames (100 ms); frame 4410 is 4410 / 64 = 68 half-periods in, so up.
        assertEquals(8_820, pcm.size)
        assertEquals(listOf<Byte>(0, 0x40), pcm.take(2))
    }

    @Test
    fun recoverRecordingNeedsANameAndFindsNothingToRecover() {
        val start = AppStart()
        val missing = start.call(recorder, "recoverRecording")
        // A missing name comes back as an error object on the reply, read here without rejected().
        assertEquals("fileName is required", missing.getJSONObject("error").getString("message"))
        val recovered = start.data("recoverRecording", take)
        // A fresh process has nothing left over, so recovery reports false and gives no duration.
        assertFalse(recovered.getBoolean("recovered"))
        assertFalse(recovered.has("durationSeconds"))
    }

    @Test
    fun deleteRecordingRemovesTheTake() {
        val start = AppStart()
        // Writes a file at the take's path directly, creating the folder first, so deletion is
        // tested without recording anything.
        val file = File(start.app.filesDir, "native_audio_recordings/lecture_1.mp4").apply { parentFile!!.mkdirs(); writeText("aac") }
        assertTrue(start.call(recorder, "deleteRecording", take).getBoolean("success"))
        assertFalse(file.exists())
    }
}
