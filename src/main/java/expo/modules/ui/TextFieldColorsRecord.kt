/*
 * Declares an empty internal record type with no properties that is marked OptimizedRecord.
 */
package expo.modules.ui

import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
internal class TextFieldColorsRecord : Record
