/*
 * Shows scan results as a dialog list with a spinner footer and reports one choice back. Scan code
 * calls showProgressBar, hideProgressBar and updateItems; each posts its change to the main looper
 * and also records it in fields, so a dialog built later by onCreateDialog starts from the same
 * state. choose() clears the callback before calling it, so the caller hears at most once, whether
 * from a tap or a cancel.
 */
package io.enode.link.ui

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import io.enode.link.R

/**
 * The device chooser: lists the scanned devices, with a spinner while scanning. The callback gets
 * the chosen device, or null when the dialog is cancelled.
 */
class BluetoothDialog : AppCompatDialogFragment() {
    private var title: String = ""
    private var callback: ((ScanResult?) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps every result passed to updateItems and seeds the adapter when the dialog view is
     * built.
     */
    private val devices = mutableSetOf<ScanResult?>()
    private var adapter: BluetoothDeviceAdapter? = null
    /**
     * Null until onCreateDialog runs, so the posted updates before then only change the stored
     * state.
     */
    private var spinner: View? = null
    private var isProgressShown = false

    companion object {
        fun newInstance(title: String, callback: (ScanResult?) -> Unit) = BluetoothDialog().apply {
            this.title = title
            this.callback = callback
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val adapter = BluetoothDeviceAdapter(context, R.layout.bt_device_item).also { it.updateData(devices) }
        val spinner = layoutInflater.inflate(R.layout.view_linkkit_spinner, null)
        // Follows the last requested progress state, because showProgressBar may run before the
        // view exists.
        spinner.visibility = if (isProgressShown) View.VISIBLE else View.GONE
        val list = ListView(context).apply {
            // The footer is added as not selectable, so item clicks come only from device rows.
            addFooterView(spinner, null, false)
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ -> choose(adapter.getItem(position)) }
        }
        this.adapter = adapter
        this.spinner = spinner
        return AlertDialog.Builder(context).setTitle(title).setView(list).create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        choose(null)
    }

    private fun choose(result: ScanResult?) {
        // A second tap or a cancel after a choice finds the callback null and does nothing.
        val callback = callback ?: return
        this.callback = null
        // A cancel already closes the dialog, so only a tapped device dismisses it here.
        if (result != null) dismissAllowingStateLoss()
        callback(result)
    }

    fun showProgressBar() = handler.post {
        isProgressShown = true
        spinner?.visibility = View.VISIBLE
    }

    fun hideProgressBar() = handler.post {
        isProgressShown = false
        spinner?.visibility = View.GONE
    }

    fun updateItems(items: Set<ScanResult?>) = handler.post {
        devices.addAll(items)
        adapter?.updateData(items)
    }
}
