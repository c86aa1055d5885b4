/*
 * Reports whether the app already holds the CAMERA permission, resolving true if it is granted and
 * false otherwise. It never shows a system prompt; the request itself is left to JavaScript. Each
 * failure path, whether a missing React context or a thrown exception, also resolves false instead
 * of rejecting, so callers see false both for a denial and for an error.
 */
package expo.modules.mediapipepose

import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class RequestCameraPermissionsAsyncFunction(private val module: ReactNativeMediapipePoseModule, private val builder: ModuleDefinitionBuilder) : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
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
