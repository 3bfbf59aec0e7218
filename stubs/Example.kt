// The app's part, as a short example: runs the MicroPython programme in the file named first, advancing it
// frame by frame with the input bits given after it, and prints its output after each frame.
import cloud.renrofen.picolab.runtime.PicoRuntimeModule
import java.io.File
import java.util.concurrent.Future

fun main(args: Array<String>) {
    val module = PicoRuntimeModule().definition()
    val bits = args.drop(1).map { it.toInt() }
    val id = module.call("start", File(args[0]).readText())
    do {
        val running = module.call("advance", id, 50.0, bits, 4096.0) as Boolean
        print(module.call("poll", id))
    } while (running)
    (module.call("destroy", id) as Future<*>).get()
}
