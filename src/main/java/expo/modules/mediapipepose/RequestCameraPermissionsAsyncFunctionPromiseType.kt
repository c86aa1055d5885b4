/*
 * Returns the Kotlin reflection type of the Expo Promise class on each call.
 */
package expo.modules.mediapipepose

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RequestCameraPermissionsAsyncFunctionPromiseType : () -> KType {
  override operator fun invoke(): KType = typeOf<Promise>()
}
