/*
 * Shuts down pose detection by cleaning up the module's camera controller and pose detector
 * service, then clearing the initialized flag and resolving true; if either cleanup throws, it
 * rejects with CLEANUP_ERROR.
 */
package expo.modules.mediapipepose

import android.util.Log
import expo.modules.kotlin.Promise

class CleanupAsyncFunction(private val module: ReactNativeMediapipePoseModule) : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      module.cameraController?.cleanup()
      module.poseDetectorService?.cleanup()
      // Null components are skipped, so this resolves true even before initialization.
      module.isInitialized = false
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to cleanup", e)
      promise.reject("CLEANUP_ERROR", e.message, e)
    }
  }
}
