/*
 * One metric event, named only by its action text.
 */
package io.intercom.android.sdk.m5.conversation.metrics

data class MetricData(val action: String)
