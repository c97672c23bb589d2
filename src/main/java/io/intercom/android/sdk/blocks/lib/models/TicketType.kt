/*
 * Plain value type; equality and hashing compare all five fields.
 */
package io.intercom.android.sdk.blocks.lib.models

data class TicketType(val id: Int, val name: String, val icon: String, val attributes: List<Any>, val archived: Boolean)
