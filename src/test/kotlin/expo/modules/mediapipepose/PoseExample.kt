/*
 * Drives the module through one app session under Robolectric and prints each call with its
 * answer, each event through show, and each camera frame with the number of analyzers that got it.
 * Nothing is asserted, so the output has to be read. The order of steps matters: permission first,
 * then initialize and start without running the main thread so the early-start error shows, then
 * frames, configuration changes, a view with its props, and finally stop, cleanup, a start after
 * cleanup and OnDestroy.
 */
package expo.modules.mediapipepose

import android.Manifest
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.camera.view.PreviewView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: a JavaScript app's calls to the module, in order, with an Expo host played under
 * Robolectric. Not one of the tests; run it with `mvn test -Dtest=PoseExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PoseExample {
  /**
   * Lists print as their size and first item, so a 33-landmark pose stays on one line, and map
   * values go through show again.
   */
  private fun show(value: Any?): String = when (value) {
    is List<*> -> "[${value.size} items, first ${value.firstOrNull()}]"
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
    else -> value.toString()
  }

  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    // The stub camera provider refuses to bind without this permission and throws
    // SecurityException.
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val host = ExpoHost(application, activity) { name, body -> println("  event $name ${show(body)}") }
    val definition = host.definition
    println("module ${definition.name}, events ${definition.eventNames}")

    fun js(name: String, vararg args: Any?, runMainThread: Boolean = true) {
      println("$name(${args.joinToString()})")
      val answer = host.callAsync(name, *args, runMainThread = runMainThread)
      println("  -> $answer")
    }

    fun frames(count: Int) = repeat(count) {
      println("camera frame")
      println("  -> ${host.frame()} analyzer(s)")
    }

    js("requestCameraPermissions")
    // Neither call runs the main thread, so the start below sends the camera error "Camera
    // provider not initialized" instead of binding.
    js("initializePoseDetection", runMainThread = false)
    js("startPoseDetection", runMainThread = false) // before the camera provider is ready
    println("main thread runs")
    host.runMainThread()
    js("startPoseDetection")
    frames(3)
    println("a second later")
    Thread.sleep(1000)
    frames(1)
    js("switchCamera")
    println("isFrontCamera() -> ${host.call("isFrontCamera")}")
    println("getCameraStatus() -> ${host.call("getCameraStatus")}")
    js("updateResolution", 1280, 720)
    frames(1)
    js("updateFrameRate", 15)
    js("updateConfiguration", mapOf("useGpu" to false, "detectionConfidence" to 0.6))

    // An Expo view's context is a themed React context around the activity, not the activity.
    val view = definition.createView(ContextThemeWrapper(activity, activity.theme), host.appContext)
      as ReactNativeMediapipePoseView
    println("view created")
    definition.setProp(view, "isActive", true)
    definition.setProp(view, "showFps", true)
    definition.setProp(view, "overlayColor", "#FF00FF00")
    view.updateFps(30f)
    // Children are found by position: 0 is the preview, 1 the overlay and 2 the FPS label.
    val previewView = view.getChildAt(0) as PreviewView
    println("  preview shown: ${host.module.cameraController?.getPreview()?.surfaceProvider === previewView.surfaceProvider}")
    println("  label: ${(view.getChildAt(2) as TextView).text}")

    js("stopPoseDetection")
    frames(1)
    js("cleanup")
    // After cleanup this start answers success false.
    js("startPoseDetection")
    println("OnDestroy")
    definition.destroy()
  }
}
