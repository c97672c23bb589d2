/*
 * Runs writes to one GATT descriptor one at a time, through a queue served by a single shared
 * handler thread. writeValue queues a job with separate retry budgets for its two steps: storing
 * the bytes on the descriptor and sending them with gatt.writeDescriptor. checkQueue hands the
 * next job to processQueueJob only while jobInProgress is clear, and processQueueJob does both
 * steps on the handler thread. A failed step goes back to recycleJob, which requeues it after 100
 * ms until that step's counter is spent; then the job's callback gets the exception. Every outcome
 * clears jobInProgress and checks the queue again, either at once or after the retry delay.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread

import io.enode.link.ble.queue.WriteDescriptorJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog

import java.util.concurrent.ConcurrentLinkedQueue

class BluetoothRemoteGATTDescriptor(
    private val gatt: BluetoothGatt,
    private val descriptor: BluetoothGattDescriptor
) : IBluetoothRemoteGATTDescriptor {
    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTDescriptor] "
        /**
         * Retries allowed per step after the first try: a value that never sets is tried 11 times,
         * at counts 10 down to 0, about 100 ms apart.
         */
        private const val MAX_ATTEMPTS = 10
        /**
         * One thread, shared by every descriptor and started on first use.
         */
        private val handler: Handler by lazy {
            val handlerThread = HandlerThread("${BluetoothRemoteGATTDescriptor::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
    }

    /**
     * True from the moment a job is posted to the handler until that job ends or is requeued.
     */
    private var jobInProgress = false
    /**
     * A concurrent queue because writeValue callers and the handler thread both add and poll.
     */
    private val queue = ConcurrentLinkedQueue<WriteDescriptorJob>()

    override fun readValue(): ByteArray {
        // Returns the value held locally on the descriptor object; nothing is read from the remote
        // device here.
        return descriptor.value ?: ByteArray(0)
    }
    override fun writeValue(data: ByteArray, callback: (e: Exception?) -> Unit) {
        // Every new job starts with the full budget for both steps.
        queue.add(WriteDescriptorJob(callback, data, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    /**
     * Returns early while a job is running; the queue is checked again once a job ends or a new
     * write arrives.
     */
    private fun checkQueue() {
        if (jobInProgress) {
            EnodeLog.i("${LOG_PREFIX} Skipping queue check because a job is currently in progress")
            return
        }
        val job = queue.poll()
        if (job != null) {
            processQueueJob(job)
        } else {
            jobInProgress = false
        }
    }

    private fun processQueueJob(job: WriteDescriptorJob) {
        // The lock covers only setting the flag and posting; the job body runs later on the
        // handler thread, outside it.
        synchronized(this) {
            jobInProgress = true
            handler.post {
                // setValue only stores the bytes locally, and writeDescriptor sends whatever the
                // descriptor holds, so both steps must run in this order with no other job in
                // between.
                val valueWritten = descriptor.setValue(job.data)
                if (!valueWritten) {
                    jobInProgress = false
                    val exception = Exception("Descriptor.setValue() failed")
                    EnodeLog.e("${LOG_PREFIX} Failed to set value on descriptor", exception)
                    if (!recycleJob(job)) {
                        job.callback(exception)
                        checkQueue()
                    }
                } else {
                    // An exception thrown here is reported to the caller at once and is never
                    // retried.
                    try {
                        val write = gatt.writeDescriptor(descriptor)
                        if (!write) {
                            jobInProgress = false
                            val exception = Exception("gatt.writeDescriptor() failed")
                            EnodeLog.e("${LOG_PREFIX} Failed to write data to descriptor", exception)
                            if (!recycleJob(job, true)) {
                                job.callback(exception)
                            }
                            // After a failed write the next queued job is tried, as after a
                            // success.
                            handler.post {
                                checkQueue()
                            }
                        } else {
                            EnodeLog.i(
                                "${LOG_PREFIX} Writing to descriptor ${descriptor.uuid} " +
                                        "on characteristic ${descriptor.characteristic.uuid}: " +
                                        "${DataHelper.bytesToHex(job.data)}"
                            )
                            // Success is reported once gatt.writeDescriptor accepts the request;
                            // the job does not wait for the remote side to confirm the write.
                            jobInProgress = false
                            job.callback(null)
                            checkQueue()
                        }
                    } catch (e: Exception) {
                        jobInProgress = false
                        EnodeLog.e("${LOG_PREFIX} Exception occurred while write data to descriptor", e)
                        job.callback(e)
                        checkQueue()
                    }
                }
            }
        }
    }

    // Re-queues the job after a short delay while it has attempts left; returns false once they are used up
    private fun recycleJob(job: WriteDescriptorJob, write: Boolean = false): Boolean {
        // A retry lowers only the counter of the step that failed and keeps the other one.
        if (!write && job.valueAttempts > 0) {
            // The retry goes to the tail of the queue, so jobs queued in the meantime run before
            // it.
            handler.postDelayed({
                queue.add(WriteDescriptorJob(job.callback, job.data, job.valueAttempts - 1, job.writeAttempts))
                checkQueue()
            }, 100)
            return true
        }
        if (write && job.writeAttempts > 0) {
            handler.postDelayed({
                queue.add(WriteDescriptorJob(job.callback, job.data, job.valueAttempts, job.writeAttempts - 1))
                checkQueue()
            }, 100)
            return true
        }
        // Both counters are spent for this step, so the caller reports the exception to the job's
        // callback.
        return false
    }
}
