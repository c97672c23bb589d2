package com.cyvazo

/**
 * Facts of the framework wrapper (e.g. a cross-platform plugin) the part runs under, null until
 * that wrapper sets them.
 */
internal object l {

    data class Framework(
        val framework: String,
        val frameworkVersion: String,
        val frameworkPluginVersion: String,
    )

    /**
     * Null until a(framework) runs; a(null) clears the value again.
     */
    private var framework: Framework? = null

    fun a(): Framework? = framework

    fun a(framework: Framework?) {
        this.framework = framework
    }
}
