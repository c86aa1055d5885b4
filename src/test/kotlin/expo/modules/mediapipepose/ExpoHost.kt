package expo.modules.mediapipepose

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/** The activity of an Expo app: a LifecycleOwner, resumed once created. */
class HostActivity : Activity(), LifecycleOwner {
  private val registry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = registry

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registry.currentState = Lifecycle.State.RESUMED
  }
}

/** What JavaScript gets back from an async function. */
class Answer : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}

/**
 * The Expo host's part under Robolectric: it loads the module with an AppContext, calls its
 * functions as JavaScript does, runs the main thread after each call, and keeps every event sent.
 */
class ExpoHost(
  private val reactContext: Context,
  activity: Activity?,
  private val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }
) {
  val events: MutableList<Pair<String, Map<String, Any?>?>> = Collections.synchronizedList(mutableListOf())
  val module = ReactNativeMediapipePoseModule()
  val appContext = AppContext(reactContext, activity) { name, body ->
    events += name to body
    onEvent(name, body)
  }
  val definition = module.also { it.appContext = appContext }.definition()

  fun callAsync(name: String, vararg args: Any?, runMainThread: Boolean = true): Answer {
    val answer = Answer()
    definition.callAsync(name, arrayOf(*args), answer)
    if (runMainThread) runMainThread()
    return answer
  }

  fun call(name: String): Any? = definition.call(name)

  fun runMainThread() = shadowOf(Looper.getMainLooper()).idle()

  /** The camera takes one frame; returns how many analyzers got it. */
  fun frame(): Int = ProcessCameraProvider.getInstance(reactContext).get().produceFrame()

  fun eventsNamed(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second!! } }
}
