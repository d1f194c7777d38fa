/*
 * Holds four optional text field keyboard settings, each nullable and null by default, as a Record
 * that also supplies its own introspection data. Each property is described once in the shared
 * __Pika object with a fixed index. Reads and writes by that index go through __Pika's get and set
 * methods, so the descriptor indexes and the when branches must stay in step.
 */
package expo.modules.ui

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

import io.github.lukmccall.pika.PAnnotation
import io.github.lukmccall.pika.PFunction
import io.github.lukmccall.pika.PIntrospectionData
import io.github.lukmccall.pika.PIntrospectionProvider
import io.github.lukmccall.pika.PProperty
import io.github.lukmccall.pika.PPropertyAccessor
import io.github.lukmccall.pika.PTypeDescriptorRegistry
import io.github.lukmccall.pika.PVisibility

@OptimizedRecord
internal data class TextFieldKeyboardOptionsRecord(
  @Field var capitalization: String? = null,
  @Field var autoCorrectEnabled: Boolean? = null,
  @Field var keyboardType: String? = null,
  @Field var imeAction: String? = null
) : Record, PIntrospectionProvider {

  /**
   * Every instance returns the same shared metadata object held by __Pika rather than building its
   * own.
   */
  override fun getIntrospectionData(): PIntrospectionData<*> = __Pika.`__pika$IntrospectionData`

  // Introspection metadata and index-based property access used instead of reflection
  object __Pika: PPropertyAccessor {
    @JvmField val `__pika$IntrospectionData`: PIntrospectionData<TextFieldKeyboardOptionsRecord> = run {
      // The index values 0 to 3 in these descriptors must match the when branches below, and
      // accessor = __Pika routes access for each property to those branches.
      val pika_property_capitalization = PProperty(name = "capitalization", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.STRING_NULLABLE, index = 0, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      val pika_property_autoCorrectEnabled = PProperty(name = "autoCorrectEnabled", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.BOOLEAN_NULLABLE, index = 1, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      val pika_property_keyboardType = PProperty(name = "keyboardType", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.STRING_NULLABLE, index = 2, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      val pika_property_imeAction = PProperty(name = "imeAction", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.STRING_NULLABLE, index = 3, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      // Lists the functions the data class generates: one componentN per constructor property,
      // plus copy, toString, hashCode and equals, so adding a fifth property also needs a
      // component5 entry.
      val pika_functions = arrayOf<PFunction>(
        PFunction(name = "component1", visibility = PVisibility.PUBLIC),
        PFunction(name = "component2", visibility = PVisibility.PUBLIC),
        PFunction(name = "component3", visibility = PVisibility.PUBLIC),
        PFunction(name = "component4", visibility = PVisibility.PUBLIC),
        PFunction(name = "copy", visibility = PVisibility.PUBLIC),
        PFunction(name = "toString", visibility = PVisibility.PUBLIC),
        PFunction(name = "hashCode", visibility = PVisibility.PUBLIC),
        PFunction(name = "equals", visibility = PVisibility.PUBLIC)
      )
      val pika_annotations = arrayOf<PAnnotation>(
        PAnnotation(type = OptimizedRecord::class.java, arguments = emptyMap())
      )
      // The properties array is in index order, so position n holds the property whose index is n.
      PIntrospectionData(TextFieldKeyboardOptionsRecord::class.java, pika_annotations, arrayOf(pika_property_capitalization, pika_property_autoCorrectEnabled, pika_property_keyboardType, pika_property_imeAction), pika_functions, null)
    }

    /**
     * Any index outside 0 to 3 throws IndexOutOfBoundsException, and a null or non-record on fails
     * the cast and throws.
     */
    @Suppress("UNCHECKED_CAST") override fun `__pika$PropertyGet`(on: Any?, index: Int): Any? = when(index) {
      0 -> (on as TextFieldKeyboardOptionsRecord).capitalization
      1 -> (on as TextFieldKeyboardOptionsRecord).autoCorrectEnabled
      2 -> (on as TextFieldKeyboardOptionsRecord).keyboardType
      3 -> (on as TextFieldKeyboardOptionsRecord).imeAction
      else -> throw IndexOutOfBoundsException(index.toString())
    }
    /**
     * The value is cast to the property's declared type. Null passes for every index, but a
     * Boolean given for index 0, for example, throws ClassCastException and leaves the record
     * unchanged.
     */
    @Suppress("UNCHECKED_CAST") override fun `__pika$PropertySet`(on: Any?, index: Int, value: Any?) {
      when(index) {
        0 -> (on as TextFieldKeyboardOptionsRecord).capitalization = value as String?
        1 -> (on as TextFieldKeyboardOptionsRecord).autoCorrectEnabled = value as Boolean?
        2 -> (on as TextFieldKeyboardOptionsRecord).keyboardType = value as String?
        3 -> (on as TextFieldKeyboardOptionsRecord).imeAction = value as String?
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }
  }
}
