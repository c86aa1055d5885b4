/*
 * Asks the module's camera controller to switch cameras and resolves true, or rejects with
 * SWITCH_CAMERA_ERROR if switching throws.
 */
package expo.modules.mediapipepose

import android.util.Log
import expo.modules.kotlin.Promise

class SwitchCameraAsyncFunctionDestructured(private val module: ReactNativeMediapipePoseModule) : Function1<Array<Any?>, Unit> {
  override operator fun invoke(args: Array<Any?>) {
    // The promise is the first element of args; with no controller, the promise still resolves
    // true.
    val promise = args[0] as Promise
    try {
      module.cameraController?.switchCamera()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to switch camera", e)
      promise.reject("SWITCH_CAMERA_ERROR", e.message, e)
    }
  }
}
