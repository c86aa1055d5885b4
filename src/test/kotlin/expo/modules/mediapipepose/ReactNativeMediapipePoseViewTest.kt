/*
 * Checks the native view through the ExpoHost definition: creating it, setting its props, and what
 * it shows. The view stacks a preview, a landmark overlay and an FPS label, found by child index.
 * When its context is only a themed wrapper around the activity, it shows the module's camera
 * preview. Given the activity itself, a LifecycleOwner, it runs its own camera, which delivers
 * frames only while the view is active and attached.
 */
package expo.modules.mediapipepose

import android.Manifest
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.camera.view.PreviewView
import expo.modules.mediapipepose.camera.CameraController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactNativeMediapipePoseViewTest {
  private val application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  /**
   * No camera permission is granted here; a test that needs the camera grants it first.
   */
  private val host = ExpoHost(application, activity)

  /** As in an Expo app: the view's context wraps the activity without being it, and the view is shown. */
  private fun createView(context: Context = ContextThemeWrapper(activity, activity.theme)) =
    (host.definition.createView(context, host.appContext) as ReactNativeMediapipePoseView)
      .also { activity.setContentView(it) }

  private val ReactNativeMediapipePoseView.previewView get() = getChildAt(0) as PreviewView

  @Test
  fun isActiveShowsTheModuleCameraPreview() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    host.callAsync("initializePoseDetection")
    host.callAsync("startPoseDetection")
    val view = createView()
    host.definition.setProp(view, "isActive", true)
    assertSame(view.previewView.surfaceProvider, host.module.cameraController!!.getPreview()!!.surfaceProvider)
  }

  @Test
  fun aViewWithALifecycleOwnerShowsItsOwnCameraAndRunsItOnlyWhileActiveAndMounted() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val view = createView(activity)
    // Running the main thread lets the view's own camera finish binding before frames are counted.
    host.runMainThread()
    // The private field is read by reflection, so renaming it breaks this test.
    val own = ReactNativeMediapipePoseView::class.java.getDeclaredField("cameraController")
      .apply { isAccessible = true }.get(view) as CameraController
    assertSame(view.previewView.surfaceProvider, own.getPreview()!!.surfaceProvider)
    // Each frame count shows whether the view's analyzer is bound: 1 while active and attached, 0
    // after isActive false or after the view is replaced as content.
    assertEquals(1, host.frame())
    host.definition.setProp(view, "isActive", false)
    assertEquals(0, host.frame())
    host.definition.setProp(view, "isActive", true)
    assertEquals(1, host.frame())
    activity.setContentView(View(activity))
    assertEquals(0, host.frame())
    activity.setContentView(view)
    assertEquals(1, host.frame())
  }

  @Test
  fun showFpsShowsTheLabelThatUpdateFpsWrites() {
    val view = createView()
    val label = view.getChildAt(2) as TextView
    // An update while the label is hidden is not written, so the label stays empty until the next
    // update.
    view.updateFps(12f)
    host.definition.setProp(view, "showFps", true)
    assertEquals(View.VISIBLE, label.visibility)
    assertEquals("", label.text.toString())
    view.updateFps(29.97f)
    // 29.97 is shown rounded to one decimal place.
    assertEquals("FPS: 30.0", label.text.toString())
    host.definition.setProp(view, "showFps", false)
    assertEquals(View.GONE, label.visibility)
  }

  @Test
  fun theOverlayDrawsLandmarksInTheOverlayColorAndIgnoresABadOne() {
    val view = createView()
    host.definition.setProp(view, "overlayColor", "#FF0000")
    // The invalid color is ignored and red stays in use.
    host.definition.setProp(view, "overlayColor", "not a color")
    // Coordinates are fractions of the view: 0.25 of width 100 is 25 and 0.75 of height 200 is
    // 150.
    view.updatePoseLandmarks(listOf(mapOf("x" to 0.25f, "y" to 0.75f)), 640, 480)
    val overlay = view.getChildAt(1)
    overlay.layout(0, 0, 100, 200)
    val dots = mutableListOf<Triple<Float, Float, Int>>()
    // The canvas only records drawCircle calls, so the single expected dot also shows no other
    // circles are drawn.
    overlay.draw(object : Canvas() {
      override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        dots += Triple(cx, cy, paint.color)
      }
    })
    assertEquals(listOf(Triple(25f, 150f, Color.RED)), dots)
  }
}
