package expo.modules.ui.state

/**
 * A value that the text field reads and writes, built from its initial value.
 */
class ObservableState(var value: Any?)
