// Stand-in for CameraX and the camera it drives: the preview use case and the surface it shows on.
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {
  interface SurfaceProvider

  private var provider: SurfaceProvider? = null

  /** Where the preview is shown, as the last setSurfaceProvider set it. */
  val surfaceProvider: SurfaceProvider? get() = provider

  fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
    provider = surfaceProvider
  }

  class Builder {
    fun setTargetResolution(resolution: Size) = this

    fun build() = Preview()
  }
}
