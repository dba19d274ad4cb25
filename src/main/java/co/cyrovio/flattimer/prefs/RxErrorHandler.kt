/*
 * Installs a global RxJava error handler that sorts errors which could not be delivered to a
 * subscriber: I/O and interruption errors are dropped, NullPointerException,
 * IllegalArgumentException and IllegalStateException go to the current thread's uncaught-exception
 * handler, and everything else is logged as a warning. installErrorHandler replaces any handler
 * set earlier, so it must run before the errors it should catch.
 */
package co.cyrovio.flattimer.prefs

import android.util.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException

class RxErrorHandler {

    companion object {
        fun installErrorHandler() {
            RxJavaPlugins.setErrorHandler {
                UndeliverableErrorHandler.accept(it)
            }
        }

        object UndeliverableErrorHandler : Consumer<Throwable> {

            override fun accept(throwable: Throwable?) {
                // Wrapped errors are handled by their cause
                var error: Throwable? = throwable
                if (error is UndeliverableException)
                    error = error.cause

                // SocketException is itself an IOException, so both end here quietly.
                if (error is IOException || error is SocketException) return

                if (error is InterruptedException) return

                if (error is NullPointerException || error is IllegalArgumentException) {
                    Thread.currentThread()
                        .uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
                    return
                }

                if (error is IllegalStateException)
                    Thread.currentThread()
                        .uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
                else Log.w("Undeliverable exception", error)
            }
        }
    }
}
