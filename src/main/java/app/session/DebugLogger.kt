/*
 * Sends debug messages to Logcat under one tag; the factory makes a new logger on each call.
 */
package app.session

import android.util.Log

class DebugLogger(val tag: String) {
    fun d(msg: String) {
        Log.d(tag, msg)
    }
}

object LoggerFactory {
    fun getLogger(tag: String) = DebugLogger(tag)
}
