// Stand-in for Expo's compose view types: props markers, function handles and the scope whose
// view keeps its function handlers by name.
package expo.modules.kotlin.views

interface ComposeProps

annotation class OptimizedComposeProps

class AsyncFunctionHandle(val name: String)

class AsyncFunctionHandle2(val name: String)

class FunctionalComposableScope {
  val view = View()

  class View {
    val functionHandlers = LinkedHashMap<String, Any>()
  }
}
