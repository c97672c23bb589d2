// Stand-in for the outside library com.cisco.android.common (its executor extension), which is not
// served by any registry here: only the member that com/cyvazo calls.
package com.cisco.android.common.utils.extensions

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * Submits [task]; null instead of an exception when the executor refuses it (e.g. after shutdown).
 */
fun ExecutorService.safeSubmit(task: () -> Unit): Future<*>? =
    try {
        submit(task)
    } catch (e: RejectedExecutionException) {
        null
    }
