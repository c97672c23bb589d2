package io.intercom.android.sdk.ui

/** Marks a composable as a preview of the SDK's UI. */
annotation class IntercomPreviews
