/*
 * Wraps one remote GATT characteristic, running its writes one at a time and turning notifications
 * on or off through the Android Bluetooth API. Writes enter a concurrent queue, and checkQueue
 * starts the next job only while jobInProgress is false. processQueueJob sets the value and calls
 * writeCharacteristic on a shared handler thread. onCharacteristicWrite, delivered to this object
 * as the GATT callback, answers the sent job and pulls the next one. A failed set-value or write
 * call is retried after 100 ms through recycleJob. Descriptors are wrapped into a UUID map on the
 * first lookup and reused after that.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread
import io.enode.link.ble.queue.WriteCharacteristicJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

class BluetoothRemoteGATTCharacteristic(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic
) : BluetoothGattCallback(), IBluetoothRemoteGATTCharacteristic {

    // Private properties
    private var descriptorMap: HashMap<UUID, IBluetoothRemoteGATTDescriptor>?  = null
    /**
     * Pending writes in arrival order; each job carries its callback, data and two retry budgets,
     * and retried copies are re-added at the tail.
     */
    private val queue = ConcurrentLinkedQueue<WriteCharacteristicJob>()
    /**
     * Guards the write queue so only one characteristic write is started at a time, until the
     * peripheral confirms it.
     */
    private  var jobInProgress: Boolean = false
    /**
     * The write sent to the peripheral, answered when onCharacteristicWrite confirms it.
     */
    private var sentJob: WriteCharacteristicJob? = null

    // IBluetoothRemoteGATTCharacteristic implementation
    override fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor? =
        getDescriptorMap()[descriptorUUID]

    /**
     * Returns at most one descriptor, since the map holds one entry per UUID; an empty list means
     * none matched.
     */
    override fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor> =
        listOfNotNull(getDescriptor(descriptorUUID))

    /**
     * Returns the value held in the local characteristic object and issues no read to the
     * peripheral; a null value becomes an empty array.
     */
    override fun readValue(): ByteArray =
        characteristic.value ?: ByteArray(0)

    override fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        // Both budgets start at MAX_ATTEMPTS, and the job starts at once only if no other write is
        // in progress.
        queue.add(WriteCharacteristicJob(callback, value, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    /**
     * Goes through the same queued write, so its callback also waits for onCharacteristicWrite.
     */
    override fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit) =
        writeValueWithResponse(value, callback)

    @SuppressLint("MissingPermission")
    override fun startNotifications(callback: (Exception?) -> Unit) {
        // The properties are a bit mask, and each flag is tested on its own, so a characteristic
        // can report both.
        val properties = characteristic.properties
        val supportsIndicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        val supportsNotify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

        // Fails on the caller's thread before any work is posted.
        if (!supportsIndicate && !supportsNotify) {
            val exception = Exception("Characteristic does not support Indicate or Notify")
            EnodeLog.e("$LOG_PREFIX Notifications are not supported on characteristic ${characteristic.uuid}")
            callback(exception)
            return
        }

        // Everything below runs on the shared handler thread after this method has returned.
        handler.post {
            // Enable notifications locally
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                val exception = Exception("gatt.setCharacteristicNotification() failed")
                EnodeLog.e("$LOG_PREFIX Failed to enable notifications on characteristic ${characteristic.uuid}", exception)
                callback(exception)
                return@post
            }

            // Write the client configuration descriptor to enable indication
            synchronized(this) {
                // When both indicate and notify are supported, notify is used, so the client
                // configuration descriptor is written once and the callback fires once.
                if (supportsIndicate && !supportsNotify) {
                    // Only indicate-only characteristics take this branch; the descriptor map is
                    // built here on first use if needed.
                    getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]
                        .let { descriptor ->
                            if (descriptor == null) {
                                val exception = Exception("Descriptor not found")
                                EnodeLog.e("$LOG_PREFIX Characteristic ${characteristic.uuid} indicated that it supports indicate but descriptor not found")
                                callback(exception)
                                return@post
                            }

                            // The callback fires once, with the descriptor write's error or with
                            // null on success.
                            descriptor.writeValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) { exception ->
                                if (exception != null) {
                                    callback(exception)
                                    return@writeValue
                                }
                                EnodeLog.i("$LOG_PREFIX Indicate enabled successfully")

                                callback(null)
                            }
                        }
                }
            }

            // Write the client configuration descriptor to enable notification
            synchronized(this) {
                // Exactly one of the two blocks writes the descriptor, because the indicate block
                // requires the notify bit to be absent.
                if (supportsNotify) {
                    getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]
                        .let { descriptor ->
                            if (descriptor == null) {
                                val exception = Exception("Descriptor not found")
                                EnodeLog.e("$LOG_PREFIX Characteristic ${characteristic.uuid} indicated that it supports notify but descriptor not found")
                                callback(exception)
                                return@post
                            }

                            descriptor.writeValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) { exception ->
                                if (exception != null) {
                                    callback(exception)
                                    return@writeValue
                                }
                                EnodeLog.i("$LOG_PREFIX Notify enabled successfully")
                                callback(null)
                            }
                        }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopNotifications(callback: (Exception?) -> Unit) {
        // Only changes local notification routing, synchronously on the caller's thread; the
        // client configuration descriptor is not written here.
        if (!gatt.setCharacteristicNotification(characteristic, false)) {
            val exception = Exception("gatt.setCharacteristicNotification() failed")
            EnodeLog.e("$LOG_PREFIX Failed to disable notifications on characteristic ${characteristic.uuid}")
            callback(exception)
            return
        }

        callback(null)
    }

    // Private functions

    @SuppressLint("MissingPermission")
    private fun checkQueue() {
        // This early return keeps a second write from starting before the first is confirmed or
        // has failed.
        if (jobInProgress) {
            EnodeLog.i("$LOG_PREFIX Skipping queue check because a job is currently in progress")
            return
        }

        EnodeLog.i("$LOG_PREFIX Checking operations queue for pending write operations")
        queue.poll()
            .let { job ->
                if (job == null) {
                    // An empty queue leaves nothing to start, and the flag stays false.
                    jobInProgress = false
                    return@checkQueue
                }

                processQueueJob(job)
            }
    }

    @SuppressLint("MissingPermission")
    private fun processQueueJob(job: WriteCharacteristicJob) {
        synchronized(this)  {
            // The flag is set before the post, so a checkQueue call that arrives before the
            // handler runs sees a job in progress and returns.
            jobInProgress = true
            handler.post {
                // Set the value of the characteristic
                if (!characteristic.setValue(job.data)) {
                    // Each failure path clears the flag first, so the checkQueue that follows,
                    // direct or from recycleJob's delayed task, can start a job.
                    jobInProgress = false
                    val exception = Exception("characteristic.setValue() failed")
                    EnodeLog.e("$LOG_PREFIX Could not set value of characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                    // recycleJob returns true when it has scheduled a retry; only once the budget
                    // is spent does the caller get WRITE_TIMED_OUT and the queue move on.
                    if (!recycleJob(job)) {
                        job.callback.invoke(Exception("WRITE_TIMED_OUT"))
                        checkQueue()
                    }
                    return@post
                }

                try {
                    // Write the characteristic
                    if (!gatt.writeCharacteristic(characteristic)) {
                        jobInProgress = false
                        val exception = Exception("characteristic.writeCharacteristic() failed")
                        EnodeLog.e("$LOG_PREFIX Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                        // A write failure passes write = true, so the requeued copies count
                        // writeAttempts down 9, 8, … 0 while valueAttempts stays unchanged.
                        if (!recycleJob(job, true)) {
                            job.callback.invoke(Exception("WRITE_TIMED_OUT"))
                            checkQueue()
                        }
                        return@post
                    }

                    EnodeLog.i("$LOG_PREFIX Writing to characteristic ${characteristic.uuid} on service ${characteristic.service.uuid}: ${DataHelper.bytesToHex(job.data)}")

                    // The write call was accepted; the job stays in progress until the peripheral
                    // confirms it in onCharacteristicWrite, which answers the callback.
                    sentJob = job

                } catch (exception: Exception) {
                    // An exception from the write call gets no retry: the callback receives that
                    // exception and the next job starts.
                    jobInProgress = false;
                    EnodeLog.e("$LOG_PREFIX Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)
                    job.callback.invoke(exception)
                    checkQueue()
                }
            }
        }
    }

    /**
     * A set-value failure spends one set-value retry and a write failure one write retry; each
     * keeps the other budget. With 10 each, a job gets up to 11 tries for one failure kind
     * before failing.
     */
    private fun recycleJob(job: WriteCharacteristicJob, write: Boolean = false): Boolean {
        // First attempt to re-set the value
        if (!write && job.valueAttempts > 0) {
            // After 100 ms the task adds a copy with one fewer valueAttempts at the tail, so jobs
            // queued in the meantime go first, then checks the queue.
            handler.postDelayed({
                queue.add(WriteCharacteristicJob(job.callback, job.data, job.valueAttempts - 1, job.writeAttempts))
                checkQueue()
            }, 100)
            return true
        }

        // Second attempt to re-write the value
        if (write && job.writeAttempts > 0) {
            // Works like the set-value retry but counts down writeAttempts instead.
            handler.postDelayed({
                queue.add(WriteCharacteristicJob(job.callback, job.data, job.valueAttempts, job.writeAttempts - 1))
                checkQueue()
            }, 100)
            return true
        }

        // No retry is left for this kind of failure, so the caller reports it.
        return false
    }

    /**
     * BluetoothGattCallback implementation
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        EnodeLog.i("${LOG_PREFIX}Queueing async onCharacteristicWrite handler for ${characteristic.uuid}")

        // The sent job is answered with the outcome; the queue is checked again either way.
        handler.post {
            // This runs on the same handler as processQueueJob's post, which sets sentJob, so that
            // post has already run when this one reads it.
            val job = sentJob
            // Clearing sentJob stops a later confirmation from answering the same job twice; with
            // no write pending the job is null and no callback runs.
            sentJob = null
            jobInProgress = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EnodeLog.i("$LOG_PREFIX Successfully wrote to characteristic ${characteristic.uuid}")
                job?.callback?.invoke(null)
            } else {
                EnodeLog.e("$LOG_PREFIX Failed to write to characteristic ${characteristic.uuid}, status code $status")
                job?.callback?.invoke(Exception("Failed to write to characteristic ${characteristic.uuid}, status code $status"))
            }

            // Check the operations queue to see if an operation is complete / there are more operations to complete
            checkQueue()
        }
    }

    // Public Functions
    override fun uuid() =
        characteristic.uuid

    // Private utility functions
    private fun getDescriptorMap(): HashMap<UUID, IBluetoothRemoteGATTDescriptor> {
        // Check if a cache exists
        descriptorMap?.let {
            // The map is built once per characteristic and then reused, so descriptors added to
            // the characteristic afterwards are not seen.
            return it
        }

        // Cache doesn't exist, map out the descriptors
        EnodeLog.i("$LOG_PREFIX Mapping descriptors since cache did not exist")
        val ret = HashMap<UUID, IBluetoothRemoteGATTDescriptor>()
        for (descriptor in characteristic.descriptors) {
            // Each descriptor is wrapped with the shared gatt, and a duplicate UUID keeps the last
            // wrapper.
            ret[descriptor.uuid] = BluetoothRemoteGATTDescriptor(gatt, descriptor)
        }
        descriptorMap = ret
        return ret
    }

    // Lastly, some statics
    companion object {
        private const val LOG_PREFIX= "[BluetoothRemoteGATTCharacteristic] "
        /**
         * The starting value of both retry budgets of every write job.
         */
        private const val MAX_ATTEMPTS = 10
        /**
         * All GATT setup and write work runs on this one thread, shared by every characteristic
         * and created on first use.
         */
        private val handler by lazy {
            // The thread must be started before looper is read, and reading it waits until the
            // thread has prepared its looper.
            val thread = HandlerThread(BluetoothRemoteGATTCharacteristic::class.java.name + "_Thread")
            thread.start()
            Handler(thread.looper)
        }
        /**
         * startNotifications looks this up in each characteristic's descriptor map.
         */
        private val UUID_DESCRIPTOR_CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
