// Stand-in for CameraX and the camera it drives: the view a preview is shown on.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
  enum class ScaleType { FILL_CENTER }

  var scaleType = ScaleType.FILL_CENTER

  val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
