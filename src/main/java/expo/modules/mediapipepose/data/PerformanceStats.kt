package expo.modules.mediapipepose.data

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Производительность и статистика
 * Содержит метрики производительности системы
 */
class PerformanceStats(
  @Field var frameRate: Float = 0f,        // Кадры в секунду
  @Field var averageInferenceTime: Float = 0f, // Среднее время инференса (мс)
  @Field var cpuUsage: Float = 0f,          // Использование CPU
  @Field var memoryUsage: Float = 0f,       // Использование памяти
  @Field var totalFramesProcessed: Int = 0, // Всего обработано кадров
  @Field var droppedFrames: Int = 0         // Пропущенных кадров
) : Record
