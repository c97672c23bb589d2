/*
 * A kotlinx-serialized batch of log messages, tagged with a version and platform.
 */
package io.enode.link.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes platform even when it is left at its default.
 */
@Serializable
data class LogRequest(
  val version: String,
  val messages: List<LogMessage>,
  @EncodeDefault val platform: String = "android",
) {
  @Serializable
  data class LogMessage(
    val msg: String,
    val level: Level,
    val timestampMs: Long,
    val stackTrace: String? = null,
  ) {
    enum class Level { INFO, ERROR }
  }
}
