/*
 * Compose disposal result that unregisters a two-argument async function handler from the view.
 */
package expo.modules.ui

import androidx.compose.runtime.DisposableEffectResult
import expo.modules.kotlin.views.AsyncFunctionHandle2
import expo.modules.kotlin.views.FunctionalComposableScope

internal class TextFieldContentHandle4Disposable(
  private val scope: FunctionalComposableScope,
  private val handle: AsyncFunctionHandle2
) : DisposableEffectResult {
  override fun dispose() {
    // Deletes the view's entry stored under this handle's name, whatever it holds.
    scope.view.functionHandlers.remove(handle.name)
  }
}
