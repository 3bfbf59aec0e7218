/*
 * Drives PicoRuntimeModule only through its definition's call by function name. start returns a
 * session id as a Double. advance runs one frame with the input bits and an output limit, and
 * reports whether the programme still runs. poll takes the output gathered since the last poll,
 * and destroy returns a future. Only one session may exist at a time, so every test destroys its
 * session before it ends.
 */
package cloud.renrofen.picolab.runtime

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail

class PicoRuntimeModuleTest {
    private val module = PicoRuntimeModule().definition()
    /**
     * Expected message when a call names an id other than the live session's.
     */
    private val stale = "Stale MicroPython session"
    /**
     * Expected message when start is called while a session, even a stopped one, still exists.
     */
    private val held = "Stop/reset the existing programme first"
    private val forever = "while True:\n    print('on')"

    private fun start(source: String) = module.call("start", source) as Double

    /**
     * By default a frame runs 50 steps with no input bits, and one poll may return up to 4096
     * characters.
     */
    private fun advance(id: Double, steps: Double = 50.0, bits: List<Int> = emptyList(), limit: Double = 4096.0) =
        module.call("advance", id, steps, bits, limit) as Boolean

    private fun poll(id: Double) = module.call("poll", id) as String

    /**
     * Waiting on the future makes the test continue only once the session is gone; a failure
     * surfaces as an ExecutionException.
     */
    private fun destroy(id: Double) = (module.call("destroy", id) as Future<*>).get()

    // What each poll returns, frame by frame, until advance returns false.
    private fun polls(id: Double, bits: List<Int> = emptyList(), limit: Double = 4096.0): List<String> {
        val polls = mutableListOf<String>()
        // Output is polled after the final advance as well, so the text produced in the last frame
        // is kept; 400 frames bound a programme that never ends.
        repeat(400) {
            val running = advance(id, bits = bits, limit = limit)
            polls += poll(id)
            if (!running) return polls
        }
        fail("The programme did not end")
    }

    private fun firstOutput(id: Double): String {
        repeat(400) {
            // Every frame before the first output must still report the programme as running.
            assertTrue(advance(id))
            poll(id).let { if (it.isNotEmpty()) return it }
        }
        fail("The programme printed nothing")
    }

    @Test
    fun runsAProgrammeWithItsInputBits() {
        val id = start("import sys\nprint('ready')\nprint(sys.stdin.readline().strip())")
        // The bits 1, 0, 1 reach the programme as the stdin line "1 0 1".
        assertEquals("ready\n1 0 1\n", polls(id, listOf(1, 0, 1)).joinToString(""))
        destroy(id)
    }

    @Test
    fun refusesASecondStartAStaleIdAndNoSource() {
        val id = start("pass")
        assertEquals(held, assertThrows<IllegalStateException> { start("pass") }.message)
        // id + 1 never matches the live session, so every call must be refused as stale.
        for (call in listOf<() -> Any?>({ poll(id + 1) }, { advance(id + 1) }, { module.call("stop", id + 1) })) {
            assertEquals(stale, assertThrows<IllegalStateException> { call() }.message)
        }
        assertEquals(stale, assertThrows<ExecutionException> { destroy(id + 1) }.cause?.message)
        assertEquals("Source is required", assertThrows<IllegalArgumentException> { PicoRuntime.start(null) }.message)
        destroy(id)
    }

    @Test
    fun advanceTakesWholeCountsUpToTheSafeIntegerLimit() {
        // This is 2^53 − 1, the largest integer a double holds exactly; max + 1 is 2^53 and must
        // be refused, as must negative, fractional and infinite values.
        val max = 9.007_199_254_740_991E15
        val id = start("pass")
        for (bad in listOf(-1.0, 0.5, Double.POSITIVE_INFINITY, max + 1)) {
            assertThrows<IllegalArgumentException> { advance(id, steps = bad) }
            assertThrows<IllegalArgumentException> { advance(id, limit = bad) }
        }
        // "pass" ends well within max steps, so the first advance already reports false.
        assertFalse(advance(id, steps = max, limit = max))
        destroy(id)
    }

    @Test
    fun stopEndsTheProgrammeAndKeepsItsOutputUntilDestroy() {
        val id = start(forever)
        firstOutput(id)
        assertTrue(advance(id))
        module.call("stop", id)
        assertFalse(advance(id))
        assertTrue(poll(id).contains("on"))
        // A stopped programme still holds the only session slot until destroy.
        assertEquals(held, assertThrows<IllegalStateException> { start("pass") }.message)
        destroy(id)
        val next = start("pass")
        assertNotEquals(id, next)
        destroy(next)
    }

    @Test
    fun backgroundStopsTheProgrammeAndKeepsTheSession() {
        val id = start(forever)
        firstOutput(id)
        // Going to the background ends the programme, but its id stays valid for advance and poll.
        module.activityEntersBackground()
        assertFalse(advance(id))
        poll(id)
        assertEquals(held, assertThrows<IllegalStateException> { start("pass") }.message)
        destroy(id)
    }

    @Test
    fun onDestroyClearsTheSessionAndFreesTheWorker() {
        val id = start(forever)
        firstOutput(id)
        module.destroy()
        assertEquals(stale, assertThrows<IllegalStateException> { poll(id) }.message)
        var next = 0.0
        // The worker may not be free at once after module.destroy, so start is retried up to 100
        // times, 20 ms apart, while it reports the busy message.
        for (attempt in 1..100) {
            try {
                next = start("pass")
                break
            } catch (e: IllegalStateException) {
                assertEquals("MicroPython is busy or could not allocate a worker", e.message)
                Thread.sleep(20)
            }
        }
        // Ids only grow, so the new session's id exceeds the cleared one.
        assertTrue(next > id)
        destroy(next)
        val first = PicoRuntime.start("pass")
        // Called directly, PicoRuntime.start signals a held slot by returning 0 rather than
        // throwing.
        assertEquals(0L, PicoRuntime.start("pass"))
        PicoRuntime.destroy(first)
    }

    @Test
    fun limitBoundsEachPollAndLosesNoOutput() {
        val id = start("for i in range(100):\n    print('line', i)")
        val polls = polls(id, limit = 64.0)
        // A limit of 64 splits the 100 lines across several polls; none exceeds 64 characters, and
        // joined they equal the full output.
        assertTrue(polls.all { it.length <= 64 })
        assertEquals((0 until 100).joinToString("") { "line $it\n" }, polls.joinToString(""))
        destroy(id)
    }

    @Test
    fun aRaisingProgrammeShowsItsTraceback() {
        val id = start("print('before')\nraise ValueError('bad')")
        val output = polls(id).joinToString("")
        // The traceback follows the output printed before the raise.
        assertTrue(output.startsWith("before\nTraceback (most recent call last):"), output)
        assertTrue(output.endsWith("ValueError: bad\n"), output)
        destroy(id)
    }
}
