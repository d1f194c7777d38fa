/*
 * Forwards an async call to whichever handler the State currently holds.
 */
package expo.modules.ui

import androidx.compose.runtime.State

internal suspend fun TextFieldContentHandle2Lambda(currentHandler: State<suspend (Any?) -> Any?>, args: Array<Any?>): Any? {
  // An empty args array becomes Unit; any arguments after the first are dropped.
  return currentHandler.value(if (args.isEmpty()) Unit else args[0])
}
