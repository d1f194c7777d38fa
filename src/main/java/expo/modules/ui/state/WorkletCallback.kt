package expo.modules.ui.state

/**
 * A callback that runs on the UI worklet runtime; the props only hold it.
 */
class WorkletCallback
