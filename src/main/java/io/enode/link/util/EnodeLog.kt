/*
 * Buffers log messages in a concurrent queue and uploads them as one JSON POST to the configured
 * base URL on a private background thread. Each i or e call queues a timestamped message and
 * restarts a five-second debounce, so a burst of calls leads to a single upload; flushImmediate
 * skips the wait. If initialize has not run, flush sends nothing and messages keep piling up. A
 * failed upload logs an error through e, which queues it and schedules another attempt.
 */
package io.enode.link.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import io.enode.link.model.LogRequest
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json

internal object EnodeLog {
    private const val LOG_PREFIX = "[EnodeLog]"

    /**
     * Created on first use; the thread is never quit, so every flush runs one after another on its
     * looper.
     */
    private val handler: Handler by lazy {
        val handlerThread = HandlerThread("${EnodeLog::class.java.name}_Thread").apply {
            start()
        }
        Handler(handlerThread.looper)
    }

    private var baseUrl: String? = null
    private var linkState: String? = null

    /**
     * Lets i and e queue messages from any thread while flush reads the queue.
     */
    private val queue = ConcurrentLinkedQueue<LogRequest.LogMessage>()

    fun i(message: String) {
        queue.add(
            LogRequest.LogMessage(message, LogRequest.LogMessage.Level.INFO, System.currentTimeMillis())
        )
        debouncedFlush()
    }

    fun e(message: String, throwable: Throwable? = null) {
        queue.add(
            LogRequest.LogMessage(
                message,
                LogRequest.LogMessage.Level.ERROR,
                System.currentTimeMillis(),
                throwable?.stackTraceToString()
            )
        )
        debouncedFlush()
    }

    private fun flush() {
        // Nothing to do...
        if (queue.isEmpty()) return

        synchronized(queue) {
            // Stop any scheduled flushes
            handler.removeCallbacksAndMessages(null)

            // Serialise
            val messages = queue.toList()
            // Snapshot taken once, so messages queued after toList wait for a later flush.
            val body =
                Json.encodeToString(LogRequest.serializer(), LogRequest(version = "1.0.0", messages = messages))
                    .toByteArray(Charsets.UTF_8)

            // Without a base URL the messages stay queued.
            baseUrl?.let {
                try {
                    val con = URL(it + "/link/logs").openConnection() as HttpsURLConnection

                    con.requestMethod = "POST"
                    con.connectTimeout = 10000

                    con.setRequestProperty("charset", "utf-8")
                    con.setRequestProperty("Content-Length", body.size.toString())
                    con.setRequestProperty("Content-Type", "application/json")
                    // The state from initialize goes out as the Basic credential as is.
                    linkState?.let { link -> con.setRequestProperty("Authorization", "Basic $link") }

                    con.setFixedLengthStreamingMode(body.size)
                    con.doOutput = true
                    val outputStream = DataOutputStream(con.outputStream)
                    outputStream.write(body)
                    outputStream.flush()

                    when (con.responseCode) {
                        // Only a 204 removes the sent messages from the head of the queue, keeping
                        // those logged meanwhile; every other outcome keeps them for a later attempt.
                        HttpURLConnection.HTTP_NO_CONTENT -> repeat(messages.size) { queue.poll() }
                        // A 401 keeps the messages but, unlike other codes, schedules no new
                        // flush.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {}
                        else -> {
                            // Adds an error entry and restarts the five-second debounce, so the
                            // kept messages are retried with it.
                            e(
                                "$LOG_PREFIX Unable to flush logs, re-queueing",
                                Exception("Enode API rejected logs shipment with ${con.responseCode} (${con.responseMessage})")
                            )
                        }
                    }
                    con.disconnect()
                } catch (e: Exception) {
                    e("$LOG_PREFIX Log shipment connection failed", e)
                }
            }
        }
    }

    private fun debouncedFlush() {
        synchronized(this) {
            // Stop any scheduled flushes
            handler.removeCallbacksAndMessages(null)

            // Calls at 0 s, 2 s and 4 s each cancel the pending run, giving one flush near 9 s.
            handler.postDelayed({ flush() }, 5000)
        }
    }

    fun flushImmediate() {
        synchronized(this) {
            // Stop any scheduled flushes
            handler.removeCallbacksAndMessages(null)

            handler.post { flush() }
        }
    }

    fun initialize(baseUrl: String, state: String) {
        this.baseUrl = baseUrl
        linkState = state
    }
}
