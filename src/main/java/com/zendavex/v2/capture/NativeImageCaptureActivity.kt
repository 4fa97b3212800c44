/*
 * Launches the ML Kit document scanner, copies each returned JPEG page into a cache subfolder, and
 * hands the caller file URIs through the activity result. The list of copied paths and the
 * launched flag are saved across recreation, so a rotated activity neither relaunches the scanner
 * nor loses track of its files. Copied files are deleted when the activity finishes, unless it
 * finished with success. On each creation, files in the folder older than a day are removed.
 */
package com.zendavex.v2.capture

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.io.IOException
import java.io.InputStream

class NativeImageCaptureActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_UI_STRINGS_JSON = "uiStringsJson"
    const val EXTRA_IMAGE_URIS = "imageUris"
    const val EXTRA_ERROR_MESSAGE = "errorMessage"
    /**
     * The first result code free for app use, so it differs from both OK and CANCELED; every error
     * result also carries EXTRA_ERROR_MESSAGE.
     */
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    private const val PAGE_LIMIT = 100
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val STALE_CAPTURE_AGE_MS = 24L * 60L * 60L * 1000L
    private const val STATE_CREATED_IMAGE_PATHS = "createdImagePaths"
    private const val STATE_HAS_LAUNCHED_SCANNER = "hasLaunchedScanner"
  }

  /**
   * Absolute paths of the files this activity has copied. They are restored from saved state, so
   * cleanup after recreation still covers files from before it.
   */
  private val createdImagePaths = mutableListOf<String>()
  /**
   * Set only once the scanner intent is actually launched. After recreation this stops a second
   * scanner; the result still reaches the registered launcher.
   */
  private var hasLaunchedScanner = false
  /**
   * Set only by finishWithSuccess, so onDestroy keeps the files the caller has just received.
   */
  private var shouldPreserveFilesOnFinish = false
  private lateinit var uiStrings: NativeImageCaptureStrings

  /**
   * Registered in a field initializer, before the activity starts, as the result API requires. Any
   * code other than OK or CANCELED becomes the localized error.
   */
  private val scannerLauncher: ActivityResultLauncher<IntentSenderRequest> =
    registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
      when {
        result.resultCode == Activity.RESULT_CANCELED -> finishCancelled()
        result.resultCode == Activity.RESULT_OK -> handleScanResult(result.data)
        else -> finishWithError(uiStrings.failedToReadImage)
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs on every creation, restored ones included, and removes only files older than
    // STALE_CAPTURE_AGE_MS.
    cleanupStaleCaptureFiles()
    createdImagePaths.clear()
    createdImagePaths.addAll(savedInstanceState?.getStringArrayList(STATE_CREATED_IMAGE_PATHS) ?: emptyList())
    hasLaunchedScanner = savedInstanceState?.getBoolean(STATE_HAS_LAUNCHED_SCANNER) ?: false
    // Must be set before any finish path runs, because the error paths read uiStrings. A missing
    // or unparsable extra yields the default text.
    uiStrings = NativeImageCaptureStrings.fromJson(intent.getStringExtra(EXTRA_UI_STRINGS_JSON))

    if (!hasLaunchedScanner) {
      launchScanner()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putStringArrayList(STATE_CREATED_IMAGE_PATHS, ArrayList(createdImagePaths))
    outState.putBoolean(STATE_HAS_LAUNCHED_SCANNER, hasLaunchedScanner)
  }

  override fun onDestroy() {
    // isFinishing is false on a configuration change, so files survive rotation and the restored
    // path list stays valid.
    if (isFinishing && !shouldPreserveFilesOnFinish) {
      cleanupCreatedFiles()
    }
    super.onDestroy()
  }

  private fun launchScanner() {
    val options = GmsDocumentScannerOptions.Builder()
      .setGalleryImportAllowed(true)
      .setPageLimit(PAGE_LIMIT)
      .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
      .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
      .build()

    // The start intent arrives asynchronously. Both listeners skip their work if the activity is
    // already going away.
    GmsDocumentScanning.getClient(options)
      .getStartScanIntent(this)
      .addOnSuccessListener { sender ->
        if (isFinishing || isDestroyed) {
          return@addOnSuccessListener
        }

        // Set before launching so a state save made while the scanner is in front records the
        // launch.
        hasLaunchedScanner = true
        scannerLauncher.launch(IntentSenderRequest.Builder(sender).build())
      }
      .addOnFailureListener { error ->
        if (isFinishing || isDestroyed) {
          return@addOnFailureListener
        }

        finishWithError(error.message ?: uiStrings.failedToReadImage)
      }
  }

  private fun handleScanResult(data: Intent?) {
    val result = GmsDocumentScanningResult.fromActivityResultIntent(data)
    // Pages without an image URI are dropped. If no page is left, the scan counts as an error.
    val pageUris = result?.pages?.mapNotNull { page -> page.imageUri }.orEmpty()
    if (pageUris.isEmpty()) {
      finishWithError(uiStrings.failedToReadImage)
      return
    }

    val resultUris = ArrayList<String>(pageUris.size)

    try {
      // Pages are copied in order, and the index goes into the file name. If a copy throws, files
      // copied earlier remain in createdImagePaths, and onDestroy deletes them because the
      // preserve flag stays false.
      pageUris.forEachIndexed { index, sourceUri ->
        val cachedFile = copyScannedPageToCache(sourceUri, index)
        createdImagePaths.add(cachedFile.absolutePath)
        resultUris.add(Uri.fromFile(cachedFile).toString())
      }
    } catch (error: Exception) {
      finishWithError(error.message ?: uiStrings.failedToReadImage)
      return
    }

    finishWithSuccess(resultUris)
  }

  @Throws(IOException::class)
  private fun copyScannedPageToCache(sourceUri: Uri, index: Int): File {
    // The File is created before the stream is opened so the catch can delete it on any failure, a
    // null stream included.
    val outputFile = createOutputFile(index)
    try {
      val inputStream: InputStream = contentResolver.openInputStream(sourceUri)
        ?: throw IllegalStateException(uiStrings.failedToReadImage)

      inputStream.use { input ->
        outputFile.outputStream().use { output ->
          input.copyTo(output)
        }
      }
      return outputFile
    } catch (error: Exception) {
      // Removes a partial copy. Its path was never added to createdImagePaths, so this is its only
      // cleanup.
      outputFile.delete()
      throw error
    }
  }

  private fun finishWithSuccess(imageUris: ArrayList<String>) {
    shouldPreserveFilesOnFinish = true
    val intent = Intent().putStringArrayListExtra(EXTRA_IMAGE_URIS, imageUris)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  private fun finishCancelled() {
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  private fun finishWithError(message: String) {
    // A blank message, such as an exception with an empty message, falls back to the localized
    // default.
    val resultMessage = if (message.isBlank()) uiStrings.failedToReadImage else message
    setResult(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR_MESSAGE, resultMessage))
    finish()
  }

  private fun cleanupCreatedFiles() {
    createdImagePaths.forEach { path ->
      File(path).delete()
    }
  }

  private fun cleanupStaleCaptureFiles() {
    val directory = captureDirectory
    if (!directory.exists()) {
      return
    }

    // Files modified more than 86,400,000 ms before now are deleted.
    val staleThreshold = System.currentTimeMillis() - STALE_CAPTURE_AGE_MS
    // listFiles returns null on an I/O error or when the path is not a directory, and then nothing
    // is deleted.
    directory.listFiles()?.forEach { file ->
      if (file.lastModified() < staleThreshold) {
        file.delete()
      }
    }
  }

  private fun createOutputFile(index: Int): File {
    val directory = captureDirectory
    if (!directory.exists()) {
      directory.mkdirs()
    }

    // Page numbers are 1-based, so index 0 gives a name ending in "_1.jpg". The timestamp is read
    // per page, so pages of one scan can carry different timestamps.
    return File(
      directory,
      "native_image_capture_scanner_${System.currentTimeMillis()}_${index + 1}.jpg"
    )
  }

  /**
   * NativeImageCapturePlugin.deleteCapturedImage builds the same path, so the folder name must
   * match in both places.
   */
  private val captureDirectory: File
    get() = File(cacheDir, "native_image_capture")
}
