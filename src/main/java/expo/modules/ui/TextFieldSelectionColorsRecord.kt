/*
 * Holds optional handle and background colors for text selection, both android.graphics.Color and
 * null by default, as a Record that describes itself to the introspection library. The shared
 * __Pika object builds the property metadata once. Its index-based get and set methods read and
 * write the two fields, using index 0 for handleColor and 1 for backgroundColor.
 */
package expo.modules.ui

import android.graphics.Color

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
internal data class TextFieldSelectionColorsRecord(
  @Field var handleColor: Color? = null,
  @Field var backgroundColor: Color? = null
) : Record, PIntrospectionProvider {

  /**
   * Returns the single metadata instance held by __Pika, which all records share.
   */
  override fun getIntrospectionData(): PIntrospectionData<*> = __Pika.`__pika$IntrospectionData`

  // Introspection metadata and index-based property access used instead of reflection
  object __Pika: PPropertyAccessor {
    @JvmField val `__pika$IntrospectionData`: PIntrospectionData<TextFieldSelectionColorsRecord> = run {
      // The Color descriptor comes from getOrCreateConcrete with the Color class rather than from
      // a registry constant like the String and Boolean ones; both properties make the same call.
      val pika_property_handleColor = PProperty(name = "handleColor", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.getOrCreateConcrete(Color::class.java, true, null), index = 0, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      val pika_property_backgroundColor = PProperty(name = "backgroundColor", visibility = PVisibility.PUBLIC, annotations = arrayOf(PAnnotation(type = Field::class.java, arguments = emptyMap())), type = PTypeDescriptorRegistry.getOrCreateConcrete(Color::class.java, true, null), index = 1, accessor = __Pika, isVal = false, isVar = true, isLateInit = false)
      val pika_functions = arrayOf<PFunction>(
        PFunction(name = "component1", visibility = PVisibility.PUBLIC),
        PFunction(name = "component2", visibility = PVisibility.PUBLIC),
        PFunction(name = "copy", visibility = PVisibility.PUBLIC),
        PFunction(name = "toString", visibility = PVisibility.PUBLIC),
        PFunction(name = "hashCode", visibility = PVisibility.PUBLIC),
        PFunction(name = "equals", visibility = PVisibility.PUBLIC)
      )
      val pika_annotations = arrayOf<PAnnotation>(
        PAnnotation(type = OptimizedRecord::class.java, arguments = emptyMap())
      )
      // Properties are passed in index order, which matches the when branches below.
      PIntrospectionData(TextFieldSelectionColorsRecord::class.java, pika_annotations, arrayOf(pika_property_handleColor, pika_property_backgroundColor), pika_functions, null)
    }

    /**
     * Any index other than 0 or 1 throws IndexOutOfBoundsException.
     */
    @Suppress("UNCHECKED_CAST") override fun `__pika$PropertyGet`(on: Any?, index: Int): Any? = when(index) {
      0 -> (on as TextFieldSelectionColorsRecord).handleColor
      1 -> (on as TextFieldSelectionColorsRecord).backgroundColor
      else -> throw IndexOutOfBoundsException(index.toString())
    }
    /**
     * A null value clears the color. A value that is not a Color throws ClassCastException before
     * any field changes.
     */
    @Suppress("UNCHECKED_CAST") override fun `__pika$PropertySet`(on: Any?, index: Int, value: Any?) {
      when(index) {
        0 -> (on as TextFieldSelectionColorsRecord).handleColor = value as Color?
        1 -> (on as TextFieldSelectionColorsRecord).backgroundColor = value as Color?
        else -> throw IndexOutOfBoundsException(index.toString())
      }
    }
  }
}
