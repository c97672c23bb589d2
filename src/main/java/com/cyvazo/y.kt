package com.cyvazo

import android.content.Context
import java.util.UUID

/**
 * The part's shared holders; l() gives the store of this installation's identity.
 */
internal object y {

    /**
     * Built on the first l() call, so v3 must already hold a context by then.
     */
    private val identityStore by lazy { IdentityStore(v3.a()) }

    fun l(): IdentityStore = identityStore

    /**
     * Keeps the installation's id in the part's own preferences: made at random on first use,
     * then the same id for every later call and start of the app.
     */
    class IdentityStore(private val context: Context) {

        /**
         * Synchronized, so two first calls on this store cannot each make and save a different id.
         */
        @Synchronized
        fun a(): Identity {
            val preferences = context.getSharedPreferences("com.cyvazo.identity", Context.MODE_PRIVATE)
            val id = preferences.getString("installation_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("installation_id", it).apply() }
            return Identity(id)
        }
    }

    class Identity(private val id: String) {
        fun b(): String = id
    }
}
