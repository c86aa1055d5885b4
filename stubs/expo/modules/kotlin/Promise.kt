// Stand-in for the Expo runtime (expo.modules.kotlin), which no registry serves here: the host hands
// a Promise to each async function and hears its answer through it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
