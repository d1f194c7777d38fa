/*
 * Invokes the latest two-argument handler stored in State.
 */
package expo.modules.ui

import androidx.compose.runtime.State

internal suspend fun TextFieldContentHandle4Lambda(currentHandler: State<suspend (Any?, Any?) -> Any?>, args: Array<Any?>): Any? {
  // Needs at least two args; any beyond the second are ignored.
  return currentHandler.value(args[0], args[1])
}
