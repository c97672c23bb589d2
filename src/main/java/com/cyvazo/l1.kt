package com.cyvazo

import android.content.pm.PackageInfo
import android.os.Build
import java.util.Locale
import java.util.TimeZone

internal object l1 : m0 {

    // Package info of the host application, null when it cannot be read
    private val b = lazy {
        // A failed package lookup is caught so the version getters fall back to empty strings
        // instead of throwing.
        try {
            v3.a().packageManager.getPackageInfo(v3.a().packageName, 0)
        } catch (exception: Exception) {
            null
        }
    }

    // Locale of the host application's resources
    private val c = lazy {
        // The locale list exists only from API 24; older devices expose one deprecated locale, and
        // the first list entry matches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v3.a().resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            v3.a().resources.configuration.locale
        }
    }

    private fun r(): Locale = c.value

    private fun s(): PackageInfo? = b.value

    // User agent
    override fun b(): String = System.getProperty("http.agent").orEmpty()

    // App version name
    override fun d(): String = s()?.versionName ?: ""

    // App version code
    @Suppress("DEPRECATION")
    override fun f(): String = s()?.versionCode?.toString() ?: ""

    // Device model
    override fun g(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    // Framework name
    override fun h(): String = l.a()?.framework ?: "-"

    // OS code name followed by the API level
    override fun i(): String {
        // Builds the name of the VERSION_CODES field whose value is SDK_INT, then the number, e.g.
        // API level 30 gives "R 30".
        val fields = Build.VERSION_CODES::class.java.fields
        val sdkInt = Build.VERSION.SDK_INT
        return "${fields.first { it.type == Int::class.java && it.getInt(null) == sdkInt }.name} $sdkInt"
    }

    // Framework plugin version
    override fun j(): String = l.a()?.frameworkPluginVersion ?: "-"

    // OS version
    override fun k(): String = Build.VERSION.RELEASE

    /**
     * Delegates through y without transformation.
     */
    override fun l(): String = y.l().a().b()

    // Time zone id
    override fun m(): String = TimeZone.getDefault().id

    // Language
    override fun n(): String = r().language

    // App package name
    override fun o(): String = v3.a().packageName

    // Framework version
    override fun p(): String = l.a()?.frameworkVersion ?: "-"

    // SDK version
    override fun a(): String = "2.3.25"

    // SDK package name
    override fun c(): String = "com.cyvazo.android"

    // Build type
    override fun e(): String = "release"

    /**
     * Raw API level, unlike i(), which also prepends a code name.
     */
    fun q(): Int = Build.VERSION.SDK_INT
}
