// Stand-in for the outside library com.cisco.android.common (its logger), which is not served by
// any registry here: only the member that com/cyvazo calls, writing to android.util.Log.
package com.cisco.android.common.logger

import android.util.Log

object Logger {

    /**
     * Logs an error under [tag]; [id] is the caller's log category, kept in the line. The message
     * is built only when logged.
     */
    fun e(id: Long, tag: String, message: () -> String) {
        Log.e(tag, "[$id] ${message()}")
    }
}
