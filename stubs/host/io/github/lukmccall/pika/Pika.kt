// Stand-in for the pika introspection library (no registry here serves it): the types that the
// generated records use to describe their properties and reach them by index.
package io.github.lukmccall.pika

enum class PVisibility { PUBLIC }

class PAnnotation(val type: Class<*>, val arguments: Map<String, Any?>)

class PFunction(val name: String, val visibility: PVisibility)

class PTypeDescriptor(val jClass: Class<*>, val isNullable: Boolean)

object PTypeDescriptorRegistry {
  private val concrete = HashMap<Pair<Class<*>, Boolean>, PTypeDescriptor>()
  val STRING_NULLABLE = getOrCreateConcrete(String::class.java, true, null)
  val BOOLEAN_NULLABLE = getOrCreateConcrete(java.lang.Boolean::class.java, true, null)

  @Synchronized
  fun getOrCreateConcrete(jClass: Class<*>, isNullable: Boolean, parameters: Array<PTypeDescriptor>?) =
    concrete.getOrPut(jClass to isNullable) { PTypeDescriptor(jClass, isNullable) }
}

interface PPropertyAccessor {
  fun `__pika$PropertyGet`(on: Any?, index: Int): Any?
  fun `__pika$PropertySet`(on: Any?, index: Int, value: Any?)
}

class PProperty(
  val name: String,
  val visibility: PVisibility,
  val annotations: Array<PAnnotation>,
  val type: PTypeDescriptor,
  val index: Int,
  val accessor: PPropertyAccessor,
  val isVal: Boolean,
  val isVar: Boolean,
  val isLateInit: Boolean
)

class PIntrospectionData<T>(
  val jClass: Class<T>,
  val annotations: Array<PAnnotation>,
  val properties: Array<PProperty>,
  val functions: Array<PFunction>,
  val parent: PIntrospectionData<*>?
)

interface PIntrospectionProvider {
  fun getIntrospectionData(): PIntrospectionData<*>
}
