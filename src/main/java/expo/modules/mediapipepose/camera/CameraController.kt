/*
 * Wraps CameraX so that one object owns the camera provider, a preview use case and a YUV
 * image-analysis use case, all bound to a lifecycle owner. initialize must run first: it fetches
 * the process camera provider asynchronously and stores it on the main thread. If startCamera runs
 * before the provider arrives, it reports an error through the delegate. startCamera rebuilds both
 * use cases from the current facing and resolution, binds them, and routes each analysis frame
 * from a single background thread to the delegate. Switching facing or changing resolution
 * restarts the camera only while it is running, and cleanup stops it and shuts the executor down.
 */
package expo.modules.mediapipepose.camera

import android.content.Context
import android.util.Log
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import expo.modules.mediapipepose.interfaces.CameraControllerDelegate
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Main controller for managing the camera and image analysis
 */
class CameraController(
  private val context: Context,
  private val lifecycleOwner: LifecycleOwner,
  private val delegate: CameraControllerDelegate?
) {

  companion object {
    private const val TAG = "CameraController"
  }

  // Camera instances
  private var cameraProvider: ProcessCameraProvider? = null
  private var camera: Camera? = null
  private var preview: Preview? = null
  private var imageAnalysis: ImageAnalysis? = null
  /**
   * A single thread, so analysis frames reach the delegate one at a time and in order.
   */
  private var cameraExecutor: Executor = Executors.newSingleThreadExecutor()

  // Camera state
  private var cameraFacing = CameraSelector.LENS_FACING_FRONT
  /**
   * True only between a successful startCamera and the next stopCamera; switchCamera and
   * updateResolution restart the camera only while it is true.
   */
  private var isRunning = false

  // Configurable parameters
  private var targetResolution = Size(640, 480)
  private var targetFrameRate = 30

  /**
   * Initializes the camera system
   */
  fun initialize() {
    Log.d(TAG, "Initializing camera controller")

    // The listener runs on the main thread once the future completes, so cameraProvider stays null
    // until then.
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    cameraProviderFuture.addListener({
      try {
        cameraProvider = cameraProviderFuture.get()
        delegate?.onCameraInitialized()
      } catch (e: Exception) {
        Log.e(TAG, "Camera initialization failed", e)
        delegate?.onCameraError("Camera initialization failed: ${e.message}")
      }
    }, ContextCompat.getMainExecutor(context))
  }

  /**
   * Starts the camera with current configuration
   */
  fun startCamera() {
    Log.d(TAG, "Starting camera")

    // Without a provider nothing is bound, and the delegate receives onCameraError instead of
    // onCameraStarted.
    val provider = cameraProvider ?: run {
      delegate?.onCameraError("Camera provider not initialized")
      return
    }

    // Everything is unbound first so a restart replaces the old use cases instead of adding to
    // them. New Preview and ImageAnalysis objects are built each time, so getPreview returns the
    // new instance and callers must set its surface provider again.
    try {
      // Unbind any existing use cases
      provider.unbindAll()

      // Configure camera selector
      val cameraSelector = CameraSelector.Builder()
        .requireLensFacing(cameraFacing)
        .build()

      // Configure preview
      preview = Preview.Builder()
        .setTargetResolution(targetResolution)
        .build()

      // Configure image analysis for pose detection
      imageAnalysis = ImageAnalysis.Builder()
        .setTargetResolution(targetResolution)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .build()

      // Set analyzer for pose detection
      imageAnalysis?.setAnalyzer(cameraExecutor) { imageProxy ->
        processImageFrame(imageProxy)
      }

      // Bind use cases to camera
      camera = provider.bindToLifecycle(
        lifecycleOwner,
        cameraSelector,
        preview,
        imageAnalysis
      )

      // Reached only if bindToLifecycle returns; if it throws, isRunning keeps its previous value
      // and the delegate gets onCameraError.
      isRunning = true
      // The delegate is told only after binding, so getPreview is already non-null when
      // onCameraStarted runs.
      delegate?.onCameraStarted()
      Log.d(TAG, "Camera started successfully")

    } catch (e: Exception) {
      Log.e(TAG, "Camera start failed", e)
      delegate?.onCameraError("Failed to start camera: ${e.message}")
    }
  }

  /**
   * Stops the camera
   */
  fun stopCamera() {
    Log.d(TAG, "Stopping camera")
    try {
      // With no provider yet, this unbinds nothing, but isRunning is still cleared and
      // onCameraStopped still fires.
      cameraProvider?.unbindAll()
      isRunning = false
      delegate?.onCameraStopped()
      Log.d(TAG, "Camera stopped successfully")
    } catch (e: Exception) {
      Log.e(TAG, "Error stopping camera", e)
    }
  }

  /**
   * Switches between front and rear camera
   */
  fun switchCamera() {
    Log.d(TAG, "Switching camera")
    // Example: front becomes back and back becomes front. The new facing is stored even when the
    // camera is stopped, so the next startCamera uses it.
    cameraFacing = if (cameraFacing == CameraSelector.LENS_FACING_FRONT) {
      CameraSelector.LENS_FACING_BACK
    } else {
      CameraSelector.LENS_FACING_FRONT
    }

    // Restart camera with new facing
    if (isRunning) {
      stopCamera()
      startCamera()
    }

    // Reported even when the camera was not running and was not restarted.
    delegate?.onCameraSwitched(cameraFacing == CameraSelector.LENS_FACING_FRONT)
  }

  /**
   * Updates camera resolution
   */
  fun updateResolution(width: Int, height: Int) {
    Log.d(TAG, "Updating resolution to ${width}x$height")
    // Example: updateResolution(1280, 720) while running rebuilds both use cases targeting
    // 1280x720, and while stopped it takes effect on the next startCamera. The size is a target,
    // and CameraX may choose the closest supported size.
    targetResolution = Size(width, height)
    if (isRunning) {
      stopCamera()
      startCamera()
    }
  }

  /**
   * Updates the target frame rate (stored only, not applied to the camera)
   */
  fun updateFrameRate(fps: Int) {
    Log.d(TAG, "Updating frame rate to $fps")
    targetFrameRate = fps
  }

  /**
   * Gets the current preview use case
   */
  fun getPreview(): Preview? = preview

  /**
   * Checks if camera is currently running
   */
  fun isRunning(): Boolean = isRunning

  /**
   * Checks if current camera is front facing
   */
  fun isFrontCamera(): Boolean = cameraFacing == CameraSelector.LENS_FACING_FRONT

  /**
   * Processes incoming image frames
   */
  private fun processImageFrame(imageProxy: ImageProxy) {
    // Delegate exceptions are logged so the analyzer thread keeps running, and the finally block
    // closes the frame on every path so CameraX can deliver the next one.
    try {
      // Notify delegate of new frame
      delegate?.onFrameReceived(imageProxy)
    } catch (e: Exception) {
      Log.e(TAG, "Error processing frame", e)
    } finally {
      // Always close the image proxy
      imageProxy.close()
    }
  }

  /**
   * Cleans up resources
   */
  fun cleanup() {
    Log.d(TAG, "Cleaning up camera controller")
    stopCamera()
    // Only an ExecutorService can be shut down; shutdown lets a frame already being processed
    // finish but accepts no new tasks.
    if (cameraExecutor is ExecutorService) {
      try {
        (cameraExecutor as ExecutorService).shutdown()
      } catch (e: Exception) {
        Log.w(TAG, "Could not shutdown executor", e)
      }
    }
  }
}
