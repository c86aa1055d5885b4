/*
 * Builds an Expo-hosted container that stacks a full-size camera preview, a pose overlay and a
 * hidden FPS label. On construction it checks camera permission and, if the permission is granted,
 * creates its own CameraController tied to the context's lifecycle, which starts once it reports
 * that it is initialized. Setting the view inactive or taking it out of the window stops that
 * camera, and setting it active or showing it again starts it anew. When that
 * controller reports it has started, the preview use case is attached to the PreviewView on the UI
 * thread. setActive can also bind a controller passed in from outside, but a controller this view
 * created itself always takes precedence. Color, FPS text and landmark updates are forwarded to
 * the overlay and the label.
 */
package expo.modules.mediapipepose

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import expo.modules.mediapipepose.camera.CameraController
import expo.modules.mediapipepose.interfaces.CameraControllerDelegate

/**
 * Android view implementation for the MediaPipe pose detection camera view
 */
@SuppressLint("ViewConstructor")
class ReactNativeMediapipePoseView : ExpoView {

  companion object {
    private const val TAG = "MediapipePoseView"
  }

  private val previewView: PreviewView
  private val fpsTextView: TextView
  private val overlayView: PoseOverlayView

  private var isActive = false
  private var showFps = false
  /**
   * Set only when this view builds its own controller in initializeCamera; setActive prefers it
   * over any controller passed in.
   */
  private var cameraController: CameraController? = null
  private var shouldInitializeCamera = false
  /** Set when leaving the window stopped this view's own camera, so that coming back restarts it. */
  private var restartCameraOnAttach = false

  constructor(context: Context, appContext: AppContext) : super(context, appContext) {
    // Initialize the previewView
    previewView = PreviewView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      // FILL_CENTER scales the preview to cover the whole view while keeping its aspect ratio,
      // cropping whatever overflows the edges.
      scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    // Initialize the FPS text view
    fpsTextView = TextView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        // Margins are raw pixels, not dp, so the label's offset from the corner looks smaller on
        // denser screens.
        topMargin = 20
        leftMargin = 20
      }
      textSize = 16f
      setTextColor(Color.WHITE)
      setShadowLayer(1f, 0f, 1f, Color.BLACK)
      // Hidden until setShowFps(true); GONE rather than INVISIBLE, so it takes no layout space
      // while hidden.
      visibility = View.GONE
    }

    // Initialize the overlay view
    overlayView = PoseOverlayView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    }

    // Add views to the container
    addView(previewView)
    // Add order is drawing order: the preview is at the bottom, the overlay paints above it, and
    // the FPS label sits on top of both.
    addView(overlayView)
    addView(fpsTextView)

    Log.d(TAG, "MediaPipe pose view initialized")

    // Start the camera right away if permission is already granted
    initializeCameraIfNeeded()
  }

  /**
   * Initializes the camera if we have permission
   */
  private fun initializeCameraIfNeeded() {
    Log.d(TAG, "Checking if camera initialization is needed...")

    // Without the permission nothing is created here. The only later retry is setActive(true)
    // while no controller exists, which calls back into this method.
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED) {

      Log.d(TAG, "Camera permission granted, initializing camera...")
      shouldInitializeCamera = true
      initializeCamera()
    } else {
      Log.d(TAG, "Camera permission not granted, will initialize when permission is available")
    }
  }

  /**
   * Initializes the camera controller
   */
  private fun initializeCamera() {
    try {
      Log.d(TAG, "Starting camera initialization...")
      // Get the lifecycle owner from the context
      val lifecycleOwner = when {
        // The context is accepted only if it is itself a LifecycleOwner. The Activity branch is a
        // safe cast that yields null for an Activity that is not one, and any other context yields
        // null.
        context is LifecycleOwner -> context as LifecycleOwner
        context is Activity -> context as? LifecycleOwner
        else -> null
      }

      if (lifecycleOwner != null) {
        Log.d(TAG, "Found lifecycle owner, creating camera controller...")
        // Create camera controller
        cameraController = CameraController(context, lifecycleOwner, object : CameraControllerDelegate {
          override fun onCameraInitialized() {
            Log.d(TAG, "Camera initialized from view")
            // The provider is ready only now, so the camera starts here rather than after
            // initialize().
            cameraController?.startCamera()
          }

          override fun onCameraStarted() {
            Log.d(TAG, "Camera started from view")
            // Bind camera to preview view
            post {
              // post queues the binding on this view's UI message queue, so it runs after
              // startCamera has returned and the preview use case already exists.
              bindCameraToView()
            }
          }

          override fun onCameraStopped() {
            Log.d(TAG, "Camera stopped from view")
          }

          override fun onCameraSwitched(isFrontCamera: Boolean) {
            Log.d(TAG, "Camera switched from view")
          }

          override fun onCameraError(error: String) {
            Log.e(TAG, "Camera error from view: $error")
          }

          // Frames are discarded here; closing each one releases its buffer so the analyzer can
          // deliver the next frame.
          override fun onFrameReceived(imageProxy: ImageProxy) {
            // Handle frame if needed for pose detection
            imageProxy.close()
          }
        })

        // Initialize the camera; it starts once the controller reports onCameraInitialized
        cameraController?.initialize()

        Log.d(TAG, "Camera controller created")
      } else {
        Log.e(TAG, "Could not find lifecycle owner for camera initialization")
      }
    } catch (e: Exception) {
      // Failures are only logged and no error reaches the caller.
      Log.e(TAG, "Failed to initialize camera from view", e)
    }
  }

  /**
   * Binds the camera preview to the view
   */
  private fun bindCameraToView() {
    Log.d(TAG, "Binding camera to view...")
    // getPreview is null until startCamera has built the use case; in that case only a warning is
    // logged and nothing retries the bind from here.
    cameraController?.getPreview()?.let { preview ->
      preview.setSurfaceProvider(previewView.surfaceProvider)
      Log.d(TAG, "Camera preview bound to view successfully")
    } ?: run {
      Log.w(TAG, "Preview is null when trying to bind")
    }
  }

  /**
   * Sets the active state of the view and binds the camera preview
   *
   * @param active Whether the view is active or not
   * @param controller The camera controller managing the camera
   */
  fun setActive(active: Boolean, controller: CameraController?) {
    Log.d(TAG, "Setting active state: $active, controller: ${controller != null}")
    this.isActive = active

    // The camera this view started itself runs only while the view is active; a preview shows it
    // has started before, so a camera not yet started by onCameraInitialized is left to it.
    if (!active && cameraController?.isRunning() == true) {
      cameraController?.stopCamera()
    } else if (active && cameraController?.isRunning() == false && cameraController?.getPreview() != null) {
      cameraController?.startCamera()
    }

    // Use the stored cameraController or the provided one
    val effectiveController = this.cameraController ?: controller

    // Example: if a self-created controller and a passed one both exist, the self-created one is
    // bound. If neither exists and active is true, the permission check and camera creation run
    // again.
    if (active && effectiveController != null) {
      Log.d(TAG, "Binding camera preview to view")
      val preview = effectiveController.getPreview()
      Log.d(TAG, "Preview object: ${preview != null}")
      preview?.let { previewUseCase ->
        previewUseCase.setSurfaceProvider(previewView.surfaceProvider)
        Log.d(TAG, "Surface provider set successfully")
      } ?: run {
        Log.w(TAG, "Preview is null - camera may not be started yet")
      }
    } else if (active && effectiveController == null) {
      Log.d(TAG, "Active but no controller - trying to initialize camera...")
      // This retry is what picks up a camera permission granted after the view was constructed.
      initializeCameraIfNeeded()
    } else {
      Log.d(TAG, "Not binding camera - active: $active, controller: ${effectiveController != null}")
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // An unmounted view releases the camera it started itself
    if (cameraController?.isRunning() == true) {
      cameraController?.stopCamera()
      restartCameraOnAttach = true
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (restartCameraOnAttach) {
      restartCameraOnAttach = false
      cameraController?.startCamera()
    }
  }

  /**
   * Sets whether to show the FPS counter
   *
   * @param show Whether to show the FPS counter
   */
  fun setShowFps(show: Boolean) {
    // Stores the flag for updateFps. Showing the label again displays whatever text it last had,
    // which is empty before the first update made while shown.
    this.showFps = show
    fpsTextView.visibility = if (show) View.VISIBLE else View.GONE
  }

  /**
   * Sets the color of the overlay landmarks
   *
   * @param color The color as a hex string (e.g., "#00FF00")
   */
  fun setOverlayColor(color: String) {
    try {
      // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything else; on a
      // bad string the overlay keeps its previous color.
      val colorInt = Color.parseColor(color)
      overlayView.setOverlayColor(colorInt)
    } catch (e: Exception) {
      Log.e(TAG, "Invalid color format: $color", e)
    }
  }

  /**
   * Updates the FPS counter
   *
   * @param fps The current frames per second
   */
  fun updateFps(fps: Float) {
    if (showFps) {
      // Formats with the default locale. Example: 29.97 becomes "FPS: 30.0", or "FPS: 30,0" where
      // the locale uses a comma as the decimal separator.
      fpsTextView.text = "FPS: ${String.format("%.1f", fps)}"
    }
  }

  /**
   * Updates the overlay with new pose landmarks
   *
   * @param landmarks The detected pose landmarks
   * @param imageWidth Width of the processed image
   * @param imageHeight Height of the processed image
   */
  fun updatePoseLandmarks(landmarks: List<Map<String, Float>>, imageWidth: Int, imageHeight: Int) {
    // Pass-through: the overlay stores the landmarks and image size, then requests a redraw.
    overlayView.updatePoseLandmarks(landmarks, imageWidth, imageHeight)
  }
}
