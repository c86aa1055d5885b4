/*
 * Asks the module's camera controller to switch cameras and resolves true, or rejects with
 * SWITCH_CAMERA_ERROR if switching throws.
 */
package expo.modules.mediapipepose

import android.util.Log
import expo.modules.kotlin.Promise

class SwitchCameraAsyncFunction(private val module: ReactNativeMediapipePoseModule) : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      // With no controller the call is skipped, and the promise still resolves true.
      module.cameraController?.switchCamera()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to switch camera", e)
      promise.reject("SWITCH_CAMERA_ERROR", e.message, e)
    }
  }
}
