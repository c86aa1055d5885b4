package expo.modules.mediapipepose.data

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Точка скелета в нормализованных координатах
 */
class PoseLandmark(
  @Field var x: Float = 0f,
  @Field var y: Float = 0f,
  @Field var z: Float = 0f,
  @Field var visibility: Float = 0f
) : Record
