// Stand-in for CameraX and the camera it drives: the analysis use case, whose analyzer gets each
// frame on its executor.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

class ImageAnalysis private constructor(val targetResolution: Size) : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
    const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
  }

  internal var executor: Executor? = null
    private set
  internal var analyzer: Analyzer? = null
    private set

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  class Builder {
    private var targetResolution = Size(640, 480)

    fun setTargetResolution(resolution: Size) = apply { targetResolution = resolution }

    fun setBackpressureStrategy(strategy: Int) = this

    fun setOutputImageFormat(format: Int) = this

    fun build() = ImageAnalysis(targetResolution)
  }
}
