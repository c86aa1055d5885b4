/*
 * Checks the module's JavaScript-facing functions and events through ExpoHost, whose stub camera
 * delivers a frame only to analyzers that are bound at that moment. Each test builds its own host
 * over the shared application and a resumed HostActivity. Helpers grant permission, start
 * detection, and pick out camera statuses and the success flag. Camera permission granted on the
 * application stays granted for the rest of a test, so a test that needs it absent must use it
 * before granting it or must deny it explicitly.
 */
package expo.modules.mediapipepose

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReactNativeMediapipePoseModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

  /**
   * Granting is not undone afterwards: host() followed by host(permission = false) still has the
   * permission.
   */
  private fun host(permission: Boolean = true, onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }): ExpoHost {
    if (permission) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    return ExpoHost(application, activity, onEvent)
  }

  /**
   * Each callAsync runs the main thread, so initialize's posted work finishes before start binds
   * the camera.
   */
  private fun started(onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }) = host(onEvent = onEvent).apply {
    callAsync("initializePoseDetection")
    callAsync("startPoseDetection")
  }

  private fun ExpoHost.statuses() = eventsNamed("onCameraStatusChanged").map { it["status"] }

  /**
   * This assumes the call resolved with a map, and it throws if the call was rejected.
   */
  private fun Answer.success() = (value as Map<*, *>)["success"]

  @Test
  fun requestCameraPermissionsAnswersWhetherGranted() {
    // The denied host comes first because the grant made by host() would carry over to it.
    assertEquals(false, host(permission = false).callAsync("requestCameraPermissions").value)
    assertEquals(true, host().callAsync("requestCameraPermissions").value)
  }

  @Test
  fun initializeResolvesTrueAndReportsInitializedOnceTheMainThreadRuns() {
    val host = host()
    // The promise resolves during the call itself, but the "initialized" status is sent from work
    // posted to the main looper, so it appears only after runMainThread.
    assertEquals(true, host.callAsync("initializePoseDetection", runMainThread = false).value)
    assertEquals(emptyList<Any>(), host.statuses())
    host.runMainThread()
    assertEquals(listOf("initialized"), host.statuses())
  }

  @Test
  fun initializeRejectsWhenTheActivityIsNoLifecycleOwner() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val plainActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = ExpoHost(application, plainActivity)
    assertEquals("INITIALIZATION_ERROR", host.callAsync("initializePoseDetection").code)
    // When initialization has failed, start answers success false instead of rejecting.
    assertEquals(false, host.callAsync("startPoseDetection").success())
  }

  @Test
  fun startDetectsAPoseInEachFrame() {
    val host = host()
    assertEquals(false, host.callAsync("startPoseDetection").success())
    host.callAsync("initializePoseDetection")
    assertEquals(true, host.callAsync("startPoseDetection").success())
    assertEquals(listOf("initialized", "started"), host.statuses())

    assertEquals(1, host.frame())
    val pose = host.eventsNamed("onPoseDetected").single()
    val landmarks = pose["landmarks"] as List<*>
    assertEquals(33, landmarks.size)
    assertEquals(setOf("x", "y", "z", "visibility"), (landmarks[0] as Map<*, *>).keys)
    // 640 by 480 is the stub ImageAnalysis default target resolution, so the pose takes its size
    // from the frame.
    assertEquals(listOf(640, 480), listOf(pose["imageWidth"], pose["imageHeight"]))
    assertTrue(pose["timestamp"] as Long > 0)
  }

  @Test
  fun performanceIsReportedOnceASecondAsARateAndCountsFramesThatFailed() {
    // ExpoHost records each event before calling onEvent, so pose events are still recorded while
    // the throw reaches the module. All three frames are then counted as dropped, and 3 frames
    // over more than 1.1 s gives a rate below 3.
    val host = started { name, _ ->
      if (name == "onPoseDetected") throw IllegalStateException("JavaScript side gone")
    }
    host.frame()
    host.frame()
    assertEquals(emptyList<Any>(), host.eventsNamed("onPerformanceUpdate"))
    // Sleeping past one second makes the third frame fall into a new reporting window.
    Thread.sleep(1100)
    host.frame()
    val stats = host.eventsNamed("onPerformanceUpdate").single()
    assertEquals(listOf(3, 3), listOf(stats["totalFramesProcessed"], stats["droppedFrames"]))
    assertTrue((stats["frameRate"] as Float) < 3f)
  }

  @Test
  fun stopEndsTheFrames() {
    val host = started()
    assertEquals(true, host.callAsync("stopPoseDetection").success())
    assertEquals("stopped", host.statuses().last())
    // A count of 0 means no bound ImageAnalysis with an analyzer remains.
    assertEquals(0, host.frame())
    assertEquals(emptyList<Any>(), host.eventsNamed("onPoseDetected"))
  }

  @Test
  fun switchCameraFlipsFacingAndRestartsOnlyARunningCamera() {
    val host = host()
    host.callAsync("initializePoseDetection")
    host.callAsync("switchCamera")
    // Facing starts front. Without a running camera, switching only flips it (true to false) and
    // sends "switched", with no stop or start.
    assertEquals(mapOf("status" to "switched", "isFrontCamera" to false), host.eventsNamed("onCameraStatusChanged").last())
    assertEquals(mapOf("isActive" to false, "isFrontCamera" to false), host.call("getCameraStatus"))

    host.callAsync("startPoseDetection")
    host.callAsync("switchCamera")
    // A running camera is stopped, started again and then reported switched. The second flip
    // brings facing back to front.
    assertEquals(listOf("stopped", "started", "switched"), host.statuses().takeLast(3))
    assertEquals(true, host.call("isFrontCamera"))
    assertEquals(mapOf("isActive" to true, "isFrontCamera" to true), host.call("getCameraStatus"))
    assertEquals(1, host.frame())
  }

  @Test
  fun updateResolutionSizesLaterFrames() {
    val host = started()
    host.callAsync("updateResolution", 1280, 720)
    host.frame()
    val pose = host.eventsNamed("onPoseDetected").single()
    assertEquals(listOf(1280, 720), listOf(pose["imageWidth"], pose["imageHeight"]))
  }

  @Test
  fun updateConfigurationReadsAnyNumberAndKeepsAbsentKeys() {
    val host = started()
    host.callAsync("updateFrameRate", 15)
    host.callAsync("updateConfiguration", mapOf("detectionConfidence" to 0.75))
    host.callAsync("updateConfiguration", mapOf("useGpu" to false))
    // ShadowLog keeps android.util.Log output. The first update keeps GPU at its earlier true, and
    // the second keeps the 0.75 set before it, read from a Double.
    val logged = ShadowLog.getLogsForTag("PoseDetectorService").map { it.msg }.filter { it.startsWith("Updating") }
    assertEquals(
      listOf("Updating configuration - GPU: true, Detection: 0.75", "Updating configuration - GPU: false, Detection: 0.75"),
      logged
    )
  }

  @Test
  fun cameraFailuresAreSentAsCameraErrors() {
    val early = host()
    // With the main thread not run, start finds no camera provider yet and sends a camera error
    // instead of binding.
    early.callAsync("initializePoseDetection", runMainThread = false)
    early.callAsync("startPoseDetection", runMainThread = false)
    assertEquals(
      mapOf("type" to "camera", "message" to "Camera provider not initialized"),
      early.eventsNamed("onError").single()
    )

    // The denial is needed because host() above granted the permission on the same application.
    shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
    val denied = host(permission = false)
    denied.callAsync("initializePoseDetection")
    denied.callAsync("startPoseDetection")
    val error = denied.eventsNamed("onError").single()
    assertEquals("camera", error["type"])
    // The message doubles as the assertion text, so a failure shows what was sent.
    assertTrue(error["message"].toString(), (error["message"] as String).startsWith("Failed to start camera"))
    assertEquals(false, denied.call("getCameraStatus").let { (it as Map<*, *>)["isActive"] })
  }

  @Test
  fun cleanupAndOnDestroyReleaseTheCamera() {
    val host = started()
    assertEquals(true, host.callAsync("cleanup").success())
    assertEquals(0, host.frame())
    assertEquals(false, host.callAsync("startPoseDetection").success())

    val destroyed = started()
    // OnDestroy releases the camera, just as cleanup does above.
    destroyed.definition.destroy()
    assertEquals(0, destroyed.frame())
  }
}
