package expo.modules.mediapipepose.data

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Результат детекции позы
 * Содержит точки скелета и размеры исходного изображения
 */
class PoseResult(
  @Field var landmarks: List<PoseLandmark> = emptyList(),
  @Field var imageWidth: Int = 0,
  @Field var imageHeight: Int = 0,
  @Field var timestamp: Long = 0
) : Record
