/*
 * Shuts down pose detection by cleaning up the camera controller and pose detector service, then
 * clearing the initialized flag and resolving true; if either cleanup throws, it rejects with
 * CLEANUP_ERROR.
 */
package expo.modules.mediapipepose

import android.util.Log
import expo.modules.kotlin.Promise

class CleanupAsyncFunctionDestructured(private val module: ReactNativeMediapipePoseModule) : Function1<Array<Any?>, Unit> {
  override operator fun invoke(args: Array<Any?>) {
    // The promise is the first element of args, and this cast runs outside the try block, so a
    // failing cast throws instead of rejecting.
    val promise = args[0] as Promise
    try {
      module.cameraController?.cleanup()
      module.poseDetectorService?.cleanup()
      module.isInitialized = false
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to cleanup", e)
      promise.reject("CLEANUP_ERROR", e.message, e)
    }
  }
}
