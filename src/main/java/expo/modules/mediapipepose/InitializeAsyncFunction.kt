/*
 * Sets up pose detection. It gets the React context and uses the current activity as a lifecycle
 * owner, then builds and initializes a camera controller, then builds and initializes a pose
 * detector service, and stores both on the module. Only after both steps succeed does it set the
 * initialized flag and resolve true. Any exception along the way rejects with INITIALIZATION_ERROR
 * and the exception message.
 */
package expo.modules.mediapipepose

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.Promise
import expo.modules.mediapipepose.camera.CameraController
import expo.modules.mediapipepose.detection.PoseDetectorService

class InitializeAsyncFunction(private val module: ReactNativeMediapipePoseModule) : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      Log.d("MediapipePoseModule", "Initializing pose detection")

      // Get React context from the module
      val reactContext = module.appContext.reactContext
        ?: throw Exception("React context not available")

      // Get current activity for lifecycle
      val activity = module.appContext.currentActivity

      // A null activity, or one that is not a LifecycleOwner, fails this safe cast and stops
      // initialization.
      val lifecycleOwner = activity as? LifecycleOwner
        ?: throw Exception("Lifecycle owner not available")

      Log.d("MediapipePoseModule", "Context and lifecycle owner available, creating camera controller")

      // Initialize camera controller
      module.cameraController = CameraController(reactContext, lifecycleOwner, module)
      // The controller is assigned before initialize runs, so the module still holds it if
      // initialize throws and the promise is rejected.
      module.cameraController?.initialize()

      Log.d("MediapipePoseModule", "Camera controller created, creating pose detector service")

      // Initialize pose detector service
      module.poseDetectorService = PoseDetectorService(reactContext, module)
      module.poseDetectorService?.initialize()

      // This is reached only when both initialize calls return normally; an earlier exception
      // leaves the flag unchanged.
      module.isInitialized = true
      Log.d("MediapipePoseModule", "Pose detection initialization complete")
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to initialize pose detection", e)
      promise.reject("INITIALIZATION_ERROR", e.message, e)
    }
  }
}
