package com.cyvazo

/**
 * App and device facts, each as text (see l1 for what each letter holds).
 */
internal interface m0 {
    /**
     * Every member returns a non-null String, so no fact can come back as null.
     */
    fun a(): String
    fun b(): String
    fun c(): String
    fun d(): String
    fun e(): String
    fun f(): String
    fun g(): String
    fun h(): String
    fun i(): String
    fun j(): String
    fun k(): String
    fun l(): String
    fun m(): String
    fun n(): String
    fun o(): String
    fun p(): String
}
