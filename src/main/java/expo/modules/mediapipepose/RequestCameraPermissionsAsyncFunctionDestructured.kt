/*
 * Reports whether the app already holds the CAMERA permission, resolving true if it is granted and
 * false otherwise. It never shows a system prompt; the request is left to JavaScript. A missing
 * React context or a thrown exception also resolves false instead of rejecting, so callers see
 * false both for a denial and for an error.
 */
package expo.modules.mediapipepose

import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class RequestCameraPermissionsAsyncFunctionDestructured(private val module: ReactNativeMediapipePoseModule, private val builder: ModuleDefinitionBuilder) : Function1<Array<Any?>, Unit> {
  override operator fun invoke(args: Array<Any?>) {
    // The promise is the first element of args, and this cast runs outside the try block, so a
    // failing cast throws instead of resolving false.
    val promise = args[0] as Promise
    try {
      Log.d("MediapipePoseModule", "requestCameraPermissions called")

      // Get the React context from appContext
      val reactContext = module.appContext.reactContext
      // Without a context the permission cannot be checked, so the call resolves false and returns
      // early.
      if (reactContext == null) {
        Log.e("MediapipePoseModule", "React context not available")
        promise.resolve(false)
        return
      }

      // Check current permission status
      val permissionStatus = ContextCompat.checkSelfPermission(reactContext, android.Manifest.permission.CAMERA)
      Log.d("MediapipePoseModule", "Current camera permission status: $permissionStatus (GRANTED=${PackageManager.PERMISSION_GRANTED})")

      // checkSelfPermission yields either PERMISSION_GRANTED or PERMISSION_DENIED, and only the
      // first counts as granted.
      if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
        Log.d("MediapipePoseModule", "Camera permission already granted")
        promise.resolve(true)
      } else {
        Log.d("MediapipePoseModule", "Camera permission not granted - returning false for JS to handle")
        // Return false so the JavaScript side handles the permission request
        promise.resolve(false)
      }

    } catch (e: Exception) {
      Log.e("MediapipePoseModule", "Failed to request camera permissions: ${e.message}", e)
      promise.resolve(false)
    }
  }
}
