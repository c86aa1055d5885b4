/*
 * Exposes camera-based pose detection to JavaScript as an Expo module, and relays the camera and
 * detector callbacks back as events. JavaScript calls go to the nullable `cameraController` and
 * `poseDetectorService`, which this class shares with the helper function objects it receives.
 * Frames travel from the camera delegate's `onFrameReceived` into
 * `poseDetectorService.processFrame`. Results and errors come back through the delegate methods,
 * which flatten them into maps for the JavaScript events. Callers must initialize before
 * `startPoseDetection`, which checks `isInitialized`; `cleanup` clears that flag.
 */
package expo.modules.mediapipepose

import android.util.Log

import androidx.camera.core.ImageProxy

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.mediapipepose.camera.CameraController
import expo.modules.mediapipepose.data.PerformanceStats
import expo.modules.mediapipepose.data.PoseResult
import expo.modules.mediapipepose.detection.PoseDetectorService
import expo.modules.mediapipepose.interfaces.CameraControllerDelegate
import expo.modules.mediapipepose.interfaces.PoseDetectorDelegate

class ReactNativeMediapipePoseModule : Module(), CameraControllerDelegate, PoseDetectorDelegate {
    /**
     * Every call site uses safe calls, so while this is null, camera requests do nothing but still
     * resolve their promises.
     */
    internal var cameraController: CameraController? = null
    internal var poseDetectorService: PoseDetectorService? = null
    /**
     * Gates `startPoseDetection`; only `cleanup` in this class resets it to false.
     */
    internal var isInitialized = false

    companion object {
        private const val TAG = "MediapipePoseModule"
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1001
    }

    override fun definition() = ModuleDefinition {
        Name("ReactNativeMediapipePose")

        Events(
            "onPoseDetected",
            "onPerformanceUpdate",
            "onCameraStatusChanged",
            "onError"
        )

        // Initialization runs in a separate function object that receives this module, so it can
        // reach the fields above.
        AsyncFunction("initializePoseDetection", InitializeAsyncFunction(this@ReactNativeMediapipePoseModule))

        AsyncFunction("startPoseDetection") { promise: Promise ->
            if (!isInitialized) {
                promise.resolve(mapOf(
                    "success" to false,
                    "message" to "Pose detection not initialized"
                ))
                return@AsyncFunction
            }

            // The promise resolves right after this call, so JavaScript learns that the camera
            // actually started through the `onCameraStatusChanged` event.
            cameraController?.startCamera()
            
            promise.resolve(mapOf(
                "success" to true,
                "message" to "Pose detection started"
            ))
        }

        AsyncFunction("stopPoseDetection") { promise: Promise ->
            cameraController?.stopCamera()
            
            promise.resolve(mapOf(
                "success" to true,
                "message" to "Pose detection stopped"
            ))
        }

        AsyncFunction("switchCamera") { promise: Promise ->
            cameraController?.switchCamera()
            
            promise.resolve(mapOf(
                "success" to true,
                "message" to "Camera switched"
            ))
        }

        // The permission flow receives both this module and the definition scope.
        AsyncFunction("requestCameraPermissions", RequestCameraPermissionsAsyncFunction(this@ReactNativeMediapipePoseModule, this))

        Function("isFrontCamera") {
            // Reports false when no controller exists, so callers cannot tell "no camera" from
            // "back camera".
            return@Function cameraController?.isFrontCamera() ?: false
        }

        AsyncFunction("updateConfiguration") { config: Map<String, Any?>, promise: Promise ->
            poseDetectorService?.updateConfiguration(config)
            // Resolves null whether or not a detector exists to receive the config.
            promise.resolve(null)
        }

        AsyncFunction("updateResolution") { width: Int, height: Int, promise: Promise ->
            cameraController?.updateResolution(width, height)
            promise.resolve(null)
        }

        AsyncFunction("updateFrameRate") { frameRate: Int, promise: Promise ->
            cameraController?.updateFrameRate(frameRate)
            promise.resolve(null)
        }

        Function("getCameraStatus") {
            return@Function mapOf(
                "isActive" to (cameraController?.isRunning() ?: false),
                "isFrontCamera" to (cameraController?.isFrontCamera() ?: false)
            )
        }

        AsyncFunction("cleanup") { promise: Promise ->
            cameraController?.cleanup()
            poseDetectorService?.cleanup()
            // Clearing the flag makes later starts fail until initialization runs again.
            isInitialized = false
            
            promise.resolve(mapOf(
                "success" to true,
                "message" to "Resources cleaned up"
            ))
        }

        View(ReactNativeMediapipePoseView::class) {
            // The `isActive` prop setter holds a module reference so it can drive the shared
            // controller.
            Prop("isActive", ViewActiveSetter(this@ReactNativeMediapipePoseModule))

            Prop("showFps") { view: ReactNativeMediapipePoseView, showFps: Boolean ->
                view.setShowFps(showFps)
            }

            Prop("overlayColor") { view: ReactNativeMediapipePoseView, color: String ->
                view.setOverlayColor(color)
            }
        }

        OnDestroy {
            // Releases the same resources as `cleanup` but leaves `isInitialized` unchanged.
            cameraController?.cleanup()
            poseDetectorService?.cleanup()
        }
    }

    // MARK: - CameraControllerDelegate

    override fun onCameraInitialized() {
        Log.d(TAG, "Camera initialized")
        sendEvent("onCameraStatusChanged", mapOf("status" to "initialized"))
    }

    override fun onCameraStarted() {
        Log.d(TAG, "Camera started")
        sendEvent("onCameraStatusChanged", mapOf("status" to "started"))
    }

    override fun onCameraStopped() {
        Log.d(TAG, "Camera stopped")
        sendEvent("onCameraStatusChanged", mapOf("status" to "stopped"))
    }

    override fun onCameraSwitched(isFrontCamera: Boolean) {
        Log.d(TAG, "Camera switched - Front: $isFrontCamera")
        sendEvent("onCameraStatusChanged", mapOf(
            "status" to "switched",
            "isFrontCamera" to isFrontCamera
        ))
    }

    override fun onCameraError(error: String) {
        Log.e(TAG, "Camera error: $error")
        sendEvent("onError", mapOf(
            "type" to "camera",
            "message" to error
        ))
    }

    override fun onFrameReceived(imageProxy: ImageProxy) {
        // This is where the camera hands each frame to the detector; with no detector, the frame
        // is not forwarded anywhere.
        poseDetectorService?.processFrame(imageProxy)
    }

    // MARK: - PoseDetectorDelegate

    override fun onPoseDetected(result: PoseResult) {
        // Landmarks become plain maps so they can cross the bridge, and list order is kept, so
        // index i in JavaScript is landmark i.
        val landmarksData = result.landmarks.map { landmark ->
            mapOf(
                "x" to landmark.x,
                "y" to landmark.y,
                "z" to landmark.z,
                "visibility" to landmark.visibility
            )
        }

        // Image size travels with the landmarks so JavaScript can scale the coordinates to the
        // frame they came from.
        sendEvent("onPoseDetected", mapOf(
            "landmarks" to landmarksData,
            "imageWidth" to result.imageWidth,
            "imageHeight" to result.imageHeight,
            "timestamp" to result.timestamp
        ))
    }

    override fun onPoseDetectionError(error: String) {
        Log.e(TAG, "Pose detection error: $error")
        // The `type` field lets one `onError` listener tell detector failures from camera
        // failures.
        sendEvent("onError", mapOf(
            "type" to "poseDetection",
            "message" to error
        ))
    }

    override fun onPerformanceUpdate(stats: PerformanceStats) {
        // Each stats field is copied under its own key, so JavaScript receives one flat object per
        // update.
        sendEvent("onPerformanceUpdate", mapOf(
            "frameRate" to stats.frameRate,
            "averageInferenceTime" to stats.averageInferenceTime,
            "cpuUsage" to stats.cpuUsage,
            "memoryUsage" to stats.memoryUsage,
            "totalFramesProcessed" to stats.totalFramesProcessed,
            "droppedFrames" to stats.droppedFrames
        ))
    }
}
