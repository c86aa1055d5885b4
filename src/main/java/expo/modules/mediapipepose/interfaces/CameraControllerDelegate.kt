/*
 * Callbacks through which a camera controller reports its lifecycle, camera switches, errors and
 * every captured CameraX frame.
 */
package expo.modules.mediapipepose.interfaces

import androidx.camera.core.ImageProxy

/**
 * Делегат для обработки событий камеры
 */
interface CameraControllerDelegate {
    fun onCameraInitialized()
    fun onCameraStarted()
    fun onCameraStopped()
    fun onCameraSwitched(isFrontCamera: Boolean)
    fun onCameraError(error: String)
    fun onFrameReceived(imageProxy: ImageProxy)
}
