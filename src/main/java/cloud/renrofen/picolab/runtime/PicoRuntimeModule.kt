/*
 * Exposes one MicroPython session to JavaScript, keeping its native handle in a field guarded by a
 * lock. start saves the handle, and every other call must pass checkId with it before being
 * forwarded to PicoRuntime. destroy clears the handle so start can run again. Going to the
 * background only stops the session, while module teardown stops it and destroys it on a separate
 * thread.
 */
package cloud.renrofen.picolab.runtime

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PicoRuntimeModule: Module() {
    private val lock = Any()
    /**
     * Zero means no session is held, and start refuses to run while it is nonzero.
     */
    private var session = 0L

    override fun definition() = ModuleDefinition {
        Name("PicoRuntime")

        Function("start") { script: String ->
            synchronized(lock) {
                check(session == 0L) { "Stop/reset the existing programme first" }
                // If PicoRuntime returns 0, session stays 0, so a later start call can try again.
                session = PicoRuntime.start(script)
                check(session != 0L) {
                    "MicroPython is busy or could not allocate a worker"
                }
                // The handle is returned as a Double, and checkId later compares incoming ids
                // against this value.
                session.toDouble()
            }
        }

        Function("poll") { id: Double ->
            synchronized(lock) {
                checkId(id)
                PicoRuntime.poll(session)
            }
        }

        Function("advance") { id: Double, steps: Double, bits: List<Int>, limit: Double ->
            synchronized(lock) {
                checkId(id)
                // Both counts must be whole numbers within JavaScript's safe integer range
                require(steps.isFinite() && steps >= 0.0 && steps <= 9.007_199_254_740_991E15 && steps % 1.0 == 0.0)
                require(limit.isFinite() && limit >= 0.0 && limit <= 9.007_199_254_740_991E15 && limit % 1.0 == 0.0)
                PicoRuntime.advance(
                    session, steps.toLong(), bits.toIntArray(), limit.toLong()
                )
            }
        }

        Function("stop") { id: Double ->
            synchronized(lock) { checkId(id); PicoRuntime.stop(session) }
        }

        AsyncFunction("destroy") { id: Double ->
            synchronized(lock) { checkId(id); PicoRuntime.destroy(session); session = 0L }
        }

        OnActivityEntersBackground {
            synchronized(lock) {
                if (session != 0L) PicoRuntime.stop(session)
            }
        }

        OnDestroy {
            synchronized(lock) {
                if (session != 0L) {
                    val id = session
                    PicoRuntime.stop(id)
                    session = 0L
                    // The session is already cleared and the lock is released without waiting for
                    // destroy to finish.
                    Thread {
                        PicoRuntime.destroy(id)
                    }.start()
                }
            }
        }
    }

    private fun checkId(id: Double) {
        // The id must be a positive whole number equal to the current handle, so ids from a
        // destroyed or replaced session are rejected.
        check(id.isFinite() && id > 0.0 && id % 1.0 == 0.0 && id == session.toDouble()) {
            "Stale MicroPython session"
        }
    }
}
