// Stand-in for the Expo runtime (expo.modules.kotlin): what the host gives a module, and the way
// its events reach the JavaScript side (here, whatever the host passes as jsEvents).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  private val jsEvents: (name: String, body: Map<String, Any?>?) -> Unit
) {
  fun sendEvent(name: String, body: Map<String, Any?>?) = jsEvents(name, body)
}
