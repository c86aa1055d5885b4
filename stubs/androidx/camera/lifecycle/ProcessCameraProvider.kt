// Stand-in for CameraX and the camera it drives: one provider per application. Binding needs the
// CAMERA permission, as on a phone; produceFrame plays the camera, one frame a call.
package androidx.camera.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch

class ProcessCameraProvider private constructor(private val application: Context) {
  private val bound = mutableListOf<UseCase>()

  companion object {
    private var instance: ProcessCameraProvider? = null

    @Synchronized
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
      val application = context.applicationContext
      val provider = instance?.takeIf { it.application === application }
        ?: ProcessCameraProvider(application).also { instance = it }
      return Futures.immediateFuture(provider)
    }
  }

  @Synchronized
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
    if (application.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Camera permission not granted")
    }
    bound += useCases.filterNotNull()
    return object : Camera {}
  }

  @Synchronized
  fun unbindAll() = bound.clear()

  /**
   * The camera takes one frame for each bound ImageAnalysis that has an analyzer, at its target
   * resolution, and returns once every analyzer has had it. Returns how many analyzers got one.
   */
  fun produceFrame(): Int {
    val analyses = synchronized(this) { bound.filterIsInstance<ImageAnalysis>().filter { it.analyzer != null } }
    val delivered = CountDownLatch(analyses.size)
    for (analysis in analyses) {
      val frame = object : ImageProxy {
        override val width = analysis.targetResolution.width
        override val height = analysis.targetResolution.height
        override fun close() {}
      }
      analysis.executor!!.execute {
        try {
          analysis.analyzer!!.analyze(frame)
        } finally {
          delivered.countDown()
        }
      }
    }
    delivered.await()
    return analyses.size
  }
}
