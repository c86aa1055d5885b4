/*
 * Forwards the showFps prop flag unchanged to the pose view's setter, so the view alone decides
 * what it does.
 */
package expo.modules.mediapipepose

internal object ViewShowFpsSetter : Function2<ReactNativeMediapipePoseView, Boolean, Unit> {
  override operator fun invoke(poseView: ReactNativeMediapipePoseView, showFps: Boolean) {
    poseView.setShowFps(showFps)
  }
}
