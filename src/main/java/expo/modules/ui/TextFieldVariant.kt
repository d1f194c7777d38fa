/*
 * Declares an enum whose only constant is FILLED, so Enum.valueOf throws for any other name.
 */
package expo.modules.ui

enum class TextFieldVariant {
  FILLED
}
