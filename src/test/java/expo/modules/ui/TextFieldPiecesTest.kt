/*
 * Tests of the text field pieces. Records must be read and written by property index through their
 * introspection accessor, with out-of-range indices and wrong value types throwing. The content
 * lambdas must call whatever handler the state holds when invoked and pick their arguments from
 * the array. Each disposable must remove only its own handle from the scope's function handlers.
 */
package expo.modules.ui

import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import expo.modules.kotlin.views.AsyncFunctionHandle
import expo.modules.kotlin.views.AsyncFunctionHandle2
import expo.modules.kotlin.views.FunctionalComposableScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFieldPiecesTest {

    @Test
    fun recordsAreReadAndWrittenByPropertyIndex() {
        // capitalization starts non-null, so the first write below is seen to overwrite it with
        // null.
        val keyboard = TextFieldKeyboardOptionsRecord(capitalization = "none")
        val props = keyboard.getIntrospectionData().properties
        assertEquals(listOf("capitalization", "autoCorrectEnabled", "keyboardType", "imeAction"), props.map { it.name })
        assertEquals(listOf(0, 1, 2, 3), props.map { it.index })
        val values = listOf(null, true, "number", "done")
        // values is indexed by property index, so this writes null, true, "number" and "done" in
        // order.
        props.forEach { it.accessor.`__pika$PropertySet`(keyboard, it.index, values[it.index]) }
        // This equality holds only if the record compares by its four values.
        assertEquals(TextFieldKeyboardOptionsRecord(null, true, "number", "done"), keyboard)
        assertEquals(values, props.map { it.accessor.`__pika$PropertyGet`(keyboard, it.index) })
        val accessor = TextFieldKeyboardOptionsRecord.__Pika
        // Index 4 is one past the last property and -1 is below the first, and both must throw.
        assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertyGet`(keyboard, 4) }
        assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertySet`(keyboard, -1, "x") }
        // Index 1 holds a Boolean, so a String there throws instead of being stored.
        assertThrows(ClassCastException::class.java) { accessor.`__pika$PropertySet`(keyboard, 1, "yes") }

        val colors = TextFieldSelectionColorsRecord()
        val handle = Color.valueOf(Color.RED)
        val colorProps = colors.getIntrospectionData().properties
        assertEquals(listOf("handleColor", "backgroundColor"), colorProps.map { it.name })
        colorProps[0].accessor.`__pika$PropertySet`(colors, colorProps[0].index, handle)
        // backgroundColor was never written, so it stays null.
        assertEquals(TextFieldSelectionColorsRecord(handle, null), colors)
        assertEquals(handle, TextFieldSelectionColorsRecord.__Pika.`__pika$PropertyGet`(colors, 0))
        assertThrows(IndexOutOfBoundsException::class.java) { TextFieldSelectionColorsRecord.__Pika.`__pika$PropertyGet`(colors, 2) }
        // Color.RED is an int, not a Color, so writing it to backgroundColor throws.
        assertThrows(ClassCastException::class.java) { TextFieldSelectionColorsRecord.__Pika.`__pika$PropertySet`(colors, 1, Color.RED) }
    }

    @Test
    fun lambdasCallTheLatestHandler() = runBlocking {
        val one = mutableStateOf<suspend (Any?) -> Any?>({ "old $it" })
        one.value = { "new $it" }
        // The value was swapped before any call, so each lambda must answer "new", not "old".
        for (lambda in listOf(::TextFieldContentHandle1Lambda, ::TextFieldContentHandle2Lambda, ::TextFieldContentHandle3Lambda, ::TextFieldContentHandle5Lambda)) {
            assertEquals("new a", lambda(one, arrayOf("a", "b")))
            // With no arguments the handler receives Unit, which prints as kotlin.Unit.
            assertEquals("new kotlin.Unit", lambda(one, emptyArray()))
        }
        val two = mutableStateOf<suspend (Any?, Any?) -> Any?>({ a, b -> "$a-$b" })
        // The first two elements become the two arguments, and the third is ignored.
        assertEquals("1-2", TextFieldContentHandle4Lambda(two, arrayOf(1, 2, 3)))
        // The inner runBlocking is needed because assertThrows takes a non-suspending block.
        assertThrows(IndexOutOfBoundsException::class.java) { runBlocking { TextFieldContentHandle4Lambda(two, arrayOf(1)) } }
        // The expression body returns runBlocking's last value, and JUnit needs a void test
        // method, so the block ends in Unit.
        Unit
    }

    @Test
    fun disposablesRemoveOnlyTheirOwnHandle() {
        val scope = FunctionalComposableScope()
        val names = listOf("h1", "h2", "h3", "h4", "h5")
        names.forEach { scope.view.functionHandlers[it] = it }
        val disposables = listOf(
            TextFieldContentHandle1Disposable(scope, AsyncFunctionHandle("h1")),
            TextFieldContentHandle2Disposable(scope, AsyncFunctionHandle("h2")),
            TextFieldContentHandle3Disposable(scope, AsyncFunctionHandle("h3")),
            TextFieldContentHandle4Disposable(scope, AsyncFunctionHandle2("h4")),
            TextFieldContentHandle5Disposable(scope, AsyncFunctionHandle("h5")),
        )
        disposables.forEachIndexed { i, d ->
            d.dispose()
            // After the i-th dispose the keys must be exactly the later names, in LinkedHashMap
            // insertion order.
            assertEquals(names.drop(i + 1), scope.view.functionHandlers.keys.toList())
        }
    }
}
