/*
 * Cleanup result for a Compose DisposableEffect that unregisters an async function handler from
 * the view.
 */
package expo.modules.ui

import androidx.compose.runtime.DisposableEffectResult
import expo.modules.kotlin.views.AsyncFunctionHandle
import expo.modules.kotlin.views.FunctionalComposableScope

internal class TextFieldContentHandle1Disposable(
  private val scope: FunctionalComposableScope,
  private val handle: AsyncFunctionHandle
) : DisposableEffectResult {
  override fun dispose() {
    // Removes whatever handler the view holds under this handle's name.
    scope.view.functionHandlers.remove(handle.name)
  }
}
