/*
 * Saves the thread name and stack trace of any uncaught exception to a file in the app's files
 * directory, then passes the error on to the handler that was installed before. lastCrash reads
 * that file back until clear deletes it.
 */
package de.evdavio.phone.util

import android.content.Context
import java.io.File

/** Keeps the stack trace of the last uncaught exception, shown in the profile until cleared. */
object CrashReporter {
    private fun file(context: Context) = File(context.filesDir, "last_crash.txt")

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { file(app).writeText("Thread ${thread.name}\n${error.stackTraceToString()}") }
            previous?.uncaughtException(thread, error)
        }
    }

    fun lastCrash(context: Context): String? = file(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        file(context).delete()
    }
}
