// Stand-in for the Expo runtime (expo.modules.kotlin): the definition DSL a module writes, and what
// it gives the host to call the module's functions, create its view, set props and destroy it.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  private val asyncFunctions: Map<String, (Array<Any?>, Promise) -> Unit>,
  private val functions: Map<String, () -> Any?>,
  private val view: ViewDefinitionBuilder<*>?,
  private val onDestroy: () -> Unit
) {
  fun callAsync(name: String, args: Array<Any?>, promise: Promise) =
    asyncFunctions.getValue(name)(args, promise)

  fun call(name: String): Any? = functions.getValue(name)()

  fun createView(context: Context, appContext: AppContext): View =
    checkNotNull(view) { "$name registers no view" }.viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) =
    checkNotNull(this.view).props.getValue(name)(view, value)

  fun destroy() = onDestroy()
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val eventNames = mutableListOf<String>()
  private val asyncFunctions = mutableMapOf<String, (Array<Any?>, Promise) -> Unit>()
  private val functions = mutableMapOf<String, () -> Any?>()
  private var view: ViewDefinitionBuilder<*>? = null
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  /** The body form: the JavaScript arguments as they come, and the promise beside them. */
  fun AsyncFunction(name: String, body: (Array<Any?>, Promise) -> Unit) {
    asyncFunctions[name] = body
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) =
    AsyncFunction(name) { _: Array<Any?>, promise: Promise -> body(promise) }

  /**
   * Arguments are only cast here, and the cast to A is unchecked, so a JavaScript value of the
   * wrong type fails only where the body uses it; Expo converts each argument to the declared type
   * before the call.
   */
  @Suppress("UNCHECKED_CAST")
  @JvmName("AsyncFunctionOfOne")
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) =
    AsyncFunction(name) { args: Array<Any?>, promise: Promise -> body(args[0] as A, promise) }

  @Suppress("UNCHECKED_CAST")
  fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) =
    AsyncFunction(name) { args: Array<Any?>, promise: Promise -> body(args[0] as A, args[1] as B, promise) }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, eventNames, asyncFunctions, functions, view, onDestroy)
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  internal val props = mutableMapOf<String, (View, Any?) -> Unit>()

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, setter: (T, P) -> Unit) {
    props[name] = { view, value -> setter(view as T, value as P) }
  }
}
