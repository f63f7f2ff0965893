package de.rallarix.gedaechtnistraining.update

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Reicht [step] über [post] weiter und wartet höchstens [timeoutMillis]
 * Millisekunden. Hat [step] bis dahin nicht begonnen, wird er verworfen und eine
 * `IllegalStateException` geworfen; läuft er bereits, wird auf sein Ergebnis
 * gewartet.
 *
 * Liefert das Ergebnis von [step].
 */
fun updateMainRequest(
    post: (Runnable) -> Unit,
    timeoutMillis: Long,
    step: () -> Boolean,
): Boolean {
    val lock = Any()
    var running = true
    var started = false

    val request = FutureTask {
        // The lock makes start and cancellation exclusive: either the task marks itself started or
        // the timeout stops it, never both.
        val begin = synchronized(lock) {
            if (!running) {
                false
            } else {
                started = true
                true
            }
        }
        if (begin) step() else false
    }

    post(request)

    try {
        return request.get(timeoutMillis, TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
        val pending = synchronized(lock) {
            // Once step has started, it is waited for without a limit instead of being abandoned
            // midway.
            if (started) {
                false
            } else {
                running = false
                request.cancel(false)
                true
            }
        }
        if (pending) {
            throw IllegalStateException()
        }
        return request.get()
    } catch (due: InterruptedException) {
        synchronized(lock) {
            if (!started) {
                running = false
                request.cancel(false)
            }
        }
        // The interrupt flag is restored before rethrowing so callers still see it.
        Thread.currentThread().interrupt()
        throw due
    }
}
