// Stand-in for the Expo modules host (expo-modules-core). Written from PicoRuntimeModule's calls alone:
// the builder keeps the module's name, functions and lifecycle handlers, and the host's side calls a
// function by its name and fires each handler.
package expo.modules.kotlin.modules

import java.util.concurrent.CompletableFuture

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val functions = HashMap<String, (List<Any?>) -> Any?>()
    private var onActivityEntersBackground = {}
    private var onDestroy = {}

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun <P0> Function(name: String, body: (P0) -> Any?) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    fun <P0, P1, P2, P3> Function(name: String, body: (P0, P1, P2, P3) -> Any?) {
        // Arguments are cast by position with no check on their count or types, unlike Expo, which
        // converts each argument and rejects a wrong count.
        functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
    }

    // The body runs off the caller's thread; the caller gets a future, as the app gets a promise.
    fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
        functions[name] = { args -> CompletableFuture.supplyAsync { body(args[0] as P0) } }
    }

    fun OnActivityEntersBackground(body: () -> Unit) {
        onActivityEntersBackground = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.asList())

    fun activityEntersBackground() = onActivityEntersBackground()

    fun destroy() = onDestroy()
}
