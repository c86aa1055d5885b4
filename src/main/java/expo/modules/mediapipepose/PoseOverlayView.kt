/*
 * Holds the latest pose landmarks, source image size and overlay color, and requests a redraw
 * whenever any of them changes. The draw pass logs how many landmarks are held and paints each one
 * as a dot in the overlay color, its normalized x and y scaled to the view's size.
 */
package expo.modules.mediapipepose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.View

/**
 * Simple overlay view for drawing pose landmarks (simplified implementation)
 */
class PoseOverlayView : View {

  companion object {
    private const val TAG = "PoseOverlayView"
    private const val LANDMARK_RADIUS = 8f
  }

  private var overlayColor: Int = Color.GREEN
  /**
   * Replaced as a whole by updatePoseLandmarks and never merged; it starts empty, so onDraw logs 0
   * until the first update.
   */
  private var poseLandmarks: List<Map<String, Float>> = emptyList()
  private var imageWidth: Int = 0
  private var imageHeight: Int = 0
  private val landmarkPaint = Paint(Paint.ANTI_ALIAS_FLAG)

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

    Log.d(TAG, "Drawing ${poseLandmarks.size} landmarks")
    landmarkPaint.color = overlayColor
    for (landmark in poseLandmarks) {
      val x = landmark["x"] ?: continue
      val y = landmark["y"] ?: continue
      canvas.drawCircle(x * width, y * height, LANDMARK_RADIUS, landmarkPaint)
    }
  }
}
