/*
 * When the effect leaves composition, dispose detaches this async function handler from the
 * scope's view.
 */
package expo.modules.ui

import androidx.compose.runtime.DisposableEffectResult
import expo.modules.kotlin.views.AsyncFunctionHandle
import expo.modules.kotlin.views.FunctionalComposableScope

internal class TextFieldContentHandle2Disposable(
  private val scope: FunctionalComposableScope,
  private val handle: AsyncFunctionHandle
) : DisposableEffectResult {
  override fun dispose() {
    // Looks up the entry by the handle's name, not by the handle itself.
    scope.view.functionHandlers.remove(handle.name)
  }
}
