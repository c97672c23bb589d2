package com.cyvazo

import android.content.Context

/**
 * The host application's context, set once when the part is started.
 */
internal object v3 {

    private var context: Context? = null

    /**
     * Throws until a(context) has run at least once.
     */
    fun a(): Context = context ?: throw IllegalStateException("The part was not started: no context")

    // Keeps the application context of the first call; later calls change nothing
    fun a(context: Context) {
        if (this.context == null) this.context = context.applicationContext
    }
}
