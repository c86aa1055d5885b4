/*
 * Receives PoseDetectorService output: a result per processed frame, initialization errors, and
 * performance statistics at most once a second.
 */
package expo.modules.mediapipepose.interfaces

import expo.modules.mediapipepose.data.PerformanceStats
import expo.modules.mediapipepose.data.PoseResult

/**
 * Делегат для обработки событий детекции поз
 */
interface PoseDetectorDelegate {
    fun onPoseDetected(result: PoseResult)
    fun onPoseDetectionError(error: String)
    fun onPerformanceUpdate(stats: PerformanceStats)
}
