/*
 * Applies the active prop to a pose view and passes along the module's current camera controller,
 * which may be null.
 */
package expo.modules.mediapipepose

internal class ViewActiveSetter(private val module: ReactNativeMediapipePoseModule) : Function2<ReactNativeMediapipePoseView, Boolean, Unit> {
  override operator fun invoke(poseView: ReactNativeMediapipePoseView, active: Boolean) {
    poseView.setActive(active, module.cameraController)
  }
}
