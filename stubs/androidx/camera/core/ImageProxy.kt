// Stand-in for CameraX and the camera it drives: one camera frame handed to an analyzer.
package androidx.camera.core

interface ImageProxy : AutoCloseable {
  val width: Int
  val height: Int

  override fun close()
}
