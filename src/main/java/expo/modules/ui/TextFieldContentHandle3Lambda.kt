/*
 * Runs the current value of the handler State with one argument.
 */
package expo.modules.ui

import androidx.compose.runtime.State

internal suspend fun TextFieldContentHandle3Lambda(currentHandler: State<suspend (Any?) -> Any?>, args: Array<Any?>): Any? {
  // Zero arguments yield Unit; one or more forward just args[0].
  return currentHandler.value(if (args.isEmpty()) Unit else args[0])
}
