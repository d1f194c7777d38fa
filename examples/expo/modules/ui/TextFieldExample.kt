// Example: the caller's part for the Expo UI text field pieces, as Expo's record conversion and
// compose views do it. Run it as README says: mvn test -Dtest=TextFieldExample
package expo.modules.ui

import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import expo.modules.kotlin.views.AsyncFunctionHandle
import expo.modules.kotlin.views.FunctionalComposableScope
import io.github.lukmccall.pika.PIntrospectionProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFieldExample {
    /** Sets each property found in the map through the record's introspection data. */
    private fun fill(record: PIntrospectionProvider, map: Map<String, Any?>) {
        // A property is written only when its name is a key in the map. A key whose value is null
        // therefore writes null, an absent key leaves the property as it was, and keys that match
        // no property are ignored.
        for (p in record.getIntrospectionData().properties) {
            if (p.name in map) p.accessor.`__pika$PropertySet`(record, p.index, map[p.name])
        }
    }

    /**
     * Each key joins index and name, as in "0:capitalization", so the printout also shows the
     * index the accessor is called with.
     */
    private fun read(record: PIntrospectionProvider) = record.getIntrospectionData().properties
        .associate { "${it.index}:${it.name}" to it.accessor.`__pika$PropertyGet`(record, it.index) }

    @Test
    fun run() {
        val props = TextFieldProps()
        println("defaults: $props")
        println("value='${props.value.value}' selection=${props.selection.value}")

        val keyboard = TextFieldKeyboardOptionsRecord()
        // imeAction is not in the map, so it keeps its constructor default.
        fill(keyboard, mapOf("capitalization" to "words", "autoCorrectEnabled" to false, "keyboardType" to "email"))
        println("keyboard options: ${read(keyboard)}")
        val colors = TextFieldSelectionColorsRecord()
        // The literal 0xFF2196F3 is a Long above Int range, so toInt() wraps it to the negative
        // ARGB int that Color.valueOf takes.
        fill(colors, mapOf("handleColor" to Color.valueOf(0xFF2196F3.toInt())))
        println("selection colours: ${read(colors)}")

        val scope = FunctionalComposableScope()
        scope.view.functionHandlers["focus"] = "focus handler"
        scope.view.functionHandlers["setText"] = "setText handler"
        // TextFieldPiecesTest expects a disposable to remove only its own handle, so the print
        // should list setText alone.
        TextFieldContentHandle1Disposable(scope, AsyncFunctionHandle("focus")).dispose()
        println("handlers after disposing focus: ${scope.view.functionHandlers.keys}")

        val one = mutableStateOf<suspend (Any?) -> Any?>({ "first handler got $it" })
        // The value is replaced before any call, so the lambdas below must read the state when
        // invoked and answer with the latest handler.
        one.value = { "latest handler got $it" }
        val two = mutableStateOf<suspend (Any?, Any?) -> Any?>({ a, b -> "latest handler got $a and $b" })
        runBlocking {
            println("Handle1 [hello]: ${TextFieldContentHandle1Lambda(one, arrayOf("hello"))}")
            // With an empty array the handler still runs, and it receives Unit in place of an
            // argument.
            println("Handle1 []: ${TextFieldContentHandle1Lambda(one, emptyArray())}")
            // Handle4 passes the first two array elements as the handler's two arguments.
            println("Handle4 [0, 5]: ${TextFieldContentHandle4Lambda(two, arrayOf(0, 5))}")
        }
    }
}
