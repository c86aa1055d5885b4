/*
 * Holds the latest pose landmarks, source image size and overlay color, and requests a redraw
 * whenever any of them changes. The draw pass logs how many landmarks are held and paints nothing
 * on the canvas.
 */
package expo.modules.mediapipepose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.View

/**
 * Simple overlay view for drawing pose landmarks (simplified implementation)
 */
class PoseOverlayView : View {

  companion object {
    private const val TAG = "PoseOverlayView"
  }

  private var overlayColor: Int = Color.GREEN
  /**
   * Replaced as a whole by updatePoseLandmarks and never merged; it starts empty, so onDraw logs 0
   * until the first update.
   */
  private var poseLandmarks: List<Map<String, Float>> = emptyList()
  private var imageWidth: Int = 0
  private var imageHeight: Int = 0

  constructor(context: Context) : super(context)

  fun setOverlayColor(color: Int) {
    overlayColor = color
    invalidate()
  }

  fun updatePoseLandmarks(landmarks: List<Map<String, Float>>, imgWidth: Int, imgHeight: Int) {
    poseLandmarks = landmarks
    imageWidth = imgWidth
    imageHeight = imgHeight
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Simplified drawing - just log that we're trying to draw landmarks
    Log.d(TAG, "Drawing ${poseLandmarks.size} landmarks")
  }
}
