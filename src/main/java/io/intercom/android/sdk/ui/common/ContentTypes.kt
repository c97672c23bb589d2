/*
 * MIME checks: exact match for PDF, any case-sensitive "video/" prefix for video.
 */
package io.intercom.android.sdk.ui.common

fun String.isPdf(): Boolean = this == "application/pdf"

fun String.isVideo(): Boolean = startsWith("video/")
