/*
 * Builds pose results from CameraX frames and hands them to an optional delegate, but in place of
 * inference it makes the same 33 synthetic landmarks for every frame. Frames are rejected until
 * initialize sets the ready flag, and again after cleanup clears it. Each accepted frame goes
 * through createDummyResult to the delegate, then the ImageProxy is closed. Its wall-clock time
 * goes to updatePerformanceStats, which gathers timings into windows of at least one second and
 * reports PerformanceStats at the end of each window. Settings can be changed at any time, with
 * typed arguments or with a map from JS.
 */
package expo.modules.mediapipepose.detection

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageProxy
import expo.modules.mediapipepose.data.PerformanceStats
import expo.modules.mediapipepose.data.PoseLandmark
import expo.modules.mediapipepose.data.PoseResult
import expo.modules.mediapipepose.interfaces.PoseDetectorDelegate

/**
 * Сервис детекции поз (шаблон, без реального инференса)
 */
class PoseDetectorService(
    private val context: Context,
    private val delegate: PoseDetectorDelegate?
) {
    /**
     * Gates processFrame: set by initialize, cleared by cleanup.
     */
    private var isInitialized = false
    /**
     * Zero means no stats window has been opened yet.
     */
    private var lastFrameTime = 0L
    private var frameCount = 0
    private var totalFramesProcessed = 0
    private var totalInferenceTime = 0L
    /**
     * Counts only frames whose processing threw; frames rejected before initialization are not
     * counted.
     */
    private var droppedFrames = 0

    // Конфигурация
    private var useGpuDelegate = true
    /**
     * Each threshold starts at 0.5 and is stored exactly as given, with no range check.
     */
    private var minDetectionConfidence = 0.5f
    private var minTrackingConfidence = 0.5f
    private var minPresenceConfidence = 0.5f

    companion object {
        private const val TAG = "PoseDetectorService"
        private const val MODEL_FILE = "pose_landmarker.task"
    }

    /**
     * Инициализация сервиса
     */
    fun initialize() {
        Log.d(TAG, "Initializing pose detector")
        
        try {
            isInitialized = true
            Log.d(TAG, "Pose detector initialized successfully (template mode)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize pose detector", e)
            // With a null delegate the failure is only logged.
            delegate?.onPoseDetectionError("Initialization failed: ${e.message}")
        }
    }

    /**
     * Обработка кадра с камеры через CameraX ImageProxy
     */
    fun processFrame(imageProxy: ImageProxy) {
        if (!isInitialized) {
            // The frame is closed right away so its buffer goes back to CameraX, and it is left
            // out of every counter.
            imageProxy.close()
            return
        }

        // Millisecond resolution, so a frame that takes under 1 ms adds 0 to the inference total.
        val startTime = System.currentTimeMillis()
        
        try {
            // Заглушка - создаем фиктивный результат для тестирования
            createDummyResult(imageProxy.width, imageProxy.height, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "Error processing frame", e)
            // A failing frame still reaches updatePerformanceStats in finally, so it is counted
            // both as dropped and as processed.
            droppedFrames++
        } finally {
            // Closing in finally releases the proxy on success and on error alike, and CameraX
            // image analysis sends no new frame until the previous one is closed.
            imageProxy.close()
            
            // The delegate's onPoseDetected runs inside this span, so the time it takes counts as
            // inference time.
            val inferenceTime = System.currentTimeMillis() - startTime
            updatePerformanceStats(inferenceTime)
        }
    }

    /**
     * Создание фиктивного результата (заглушка) и передача его делегату
     */
    private fun createDummyResult(width: Int, height: Int, timestamp: Long) {
        // Emulate pose result
        val landmarks = mutableListOf<PoseLandmark>()
        // The inclusive range gives 33 points; the last (i = 32) sits at x = y = 0.82.
        for (i in 0..32) {
            landmarks += PoseLandmark(
                x = 0.5f + i * 0.01f,
                y = 0.5f + i * 0.01f,
                z = 0f,
                visibility = 0.8f
            )
        }
        val poseResult = PoseResult(
            landmarks = landmarks,
            imageWidth = width,
            imageHeight = height,
            timestamp = timestamp
        )
        delegate?.onPoseDetected(poseResult)
    }

    /**
     * Обновление конфигурации
     */
    fun updateConfiguration(
        useGpu: Boolean,
        detectionConfidence: Float,
        trackingConfidence: Float,
        presenceConfidence: Float
    ) {
        Log.d(TAG, "Updating configuration - GPU: $useGpu, Detection: $detectionConfidence")
        
        useGpuDelegate = useGpu
        minDetectionConfidence = detectionConfidence
        minTrackingConfidence = trackingConfidence
        minPresenceConfidence = presenceConfidence
        
        Log.d(TAG, "Configuration updated (template mode)")
    }

    /**
     * Обновление конфигурации из JS: ключ, которого нет, оставляет текущее значение
     */
    fun updateConfiguration(config: Map<String, Any?>) {
        // A Number of any kind works, so a JS 1 becomes 1.0f; a missing key or a value of the
        // wrong type keeps the current setting.
        updateConfiguration(
            config["useGpu"] as? Boolean ?: useGpuDelegate,
            (config["detectionConfidence"] as? Number)?.toFloat() ?: minDetectionConfidence,
            (config["trackingConfidence"] as? Number)?.toFloat() ?: minTrackingConfidence,
            (config["presenceConfidence"] as? Number)?.toFloat() ?: minPresenceConfidence
        )
    }

    /**
     * Обновление статистики производительности
     */
    private fun updatePerformanceStats(inferenceTime: Long) {
        frameCount++
        totalFramesProcessed++
        totalInferenceTime += inferenceTime
        
        val currentTime = System.currentTimeMillis()
        // The first frame opens the first window, so stats are first reported a second later.
        if (lastFrameTime == 0L) lastFrameTime = currentTime
        if (currentTime - lastFrameTime >= 1000) { // Обновляем каждую секунду
            // Frames over the window's length of at least one second: 30 frames over 1.2 s is
            // reported as 25.
            val frameRate = frameCount * 1000f / (currentTime - lastFrameTime)
            // frameCount is at least 1 here, because it was raised above. For example, 150 ms over
            // 30 frames gives 5.0.
            val avgInferenceTime = totalInferenceTime.toFloat() / frameCount
            
            val stats = PerformanceStats(
                frameRate = frameRate,
                averageInferenceTime = avgInferenceTime,
                cpuUsage = 0f,
                memoryUsage = 0f,
                totalFramesProcessed = totalFramesProcessed,
                droppedFrames = droppedFrames
            )
            
            // droppedFrames and totalFramesProcessed are never reset, so they are running totals
            // while frameCount covers only the current window.
            delegate?.onPerformanceUpdate(stats)
            
            // Сброс счетчиков
            frameCount = 0
            totalInferenceTime = 0L
            // The next window starts at this report, not at the next frame.
            lastFrameTime = currentTime
        }
    }

    /**
     * Очистка ресурсов
     */
    fun cleanup() {
        Log.d(TAG, "Cleaning up pose detector")
        
        try {
            // The counters and lastFrameTime are not reset, so if initialize is called again,
            // reporting carries on from the earlier totals.
            isInitialized = false
            Log.d(TAG, "Pose detector cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }
}
