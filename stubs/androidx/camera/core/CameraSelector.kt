// Stand-in for CameraX and the camera it drives: which camera to open.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
  }

  class Builder {
    private var lensFacing = LENS_FACING_BACK

    fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

    fun build() = CameraSelector(lensFacing)
  }
}
