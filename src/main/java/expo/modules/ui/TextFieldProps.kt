/*
 * Holds the props of a Compose text field view in one mutable data class, with defaults for every
 * property: an empty value, the filled variant, enabled and editable, and null for limits, styling
 * and callbacks.
 */
package expo.modules.ui

import expo.modules.kotlin.views.ComposeProps
import expo.modules.kotlin.views.OptimizedComposeProps
import expo.modules.ui.state.ObservableState
import expo.modules.ui.state.WorkletCallback

/**
 * The value and selection are ObservableState objects rather than plain fields, and the selection
 * holds a map keyed start and end, with both set to 0 by default.
 */
@OptimizedComposeProps
internal data class TextFieldProps(
  var value: ObservableState = ObservableState(""),
  var selection: ObservableState = ObservableState(mapOf("start" to 0, "end" to 0)),
  var maxLength: Int? = null,
  var autoFocus: Boolean = false,
  var variant: TextFieldVariant = TextFieldVariant.FILLED,
  var enabled: Boolean = true,
  var readOnly: Boolean = false,
  var isError: Boolean = false,
  var singleLine: Boolean = false,
  var maxLines: Int? = null,
  var minLines: Int? = null,
  var textStyle: TextFieldTextStyleRecord? = null,
  var visualTransformation: String? = null,
  var keyboardOptions: TextFieldKeyboardOptionsRecord? = null,
  var shape: ShapeRecord? = null,
  var colors: TextFieldColorsRecord? = null,
  var textSelectionColors: TextFieldSelectionColorsRecord? = null,
  var onValueChangeSync: WorkletCallback? = null,
  var modifiers: List<Map<String, Any?>> = emptyList(),
) : ComposeProps
