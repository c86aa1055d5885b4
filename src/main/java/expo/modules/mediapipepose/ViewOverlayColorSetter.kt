/*
 * Forwards the overlayColor prop string to the pose view's setter unchanged, so any interpretation
 * of the color happens in the view.
 */
package expo.modules.mediapipepose

internal object ViewOverlayColorSetter : Function2<ReactNativeMediapipePoseView, String, Unit> {
  override operator fun invoke(poseView: ReactNativeMediapipePoseView, overlayColor: String) {
    poseView.setOverlayColor(overlayColor)
  }
}
