/*
 * Shows BLE scan results as list rows built from the given layout, writing each device's name into
 * its device_name TextView. Rows reuse convertView when the list offers one, and updateData feeds
 * in new results.
 */
package io.enode.link.ui

import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import io.enode.link.R

class BluetoothDeviceAdapter(context: Context, private val layoutResource: Int) :
    ArrayAdapter<ScanResult?>(
        context,
        layoutResource,
        ArrayList()
    ) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row = convertView
        if (row == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            row = inflater.inflate(layoutResource, parent, false)
        }

        val nameTextView = row!!.findViewById<TextView>(R.id.device_name)
        val device: ScanResult? = getItem(position)
        // A null result, a null device or a null name all display as Unknown Device.
        val deviceName: String = device?.device?.name ?: "Unknown Device"
        nameTextView.text = deviceName

        return row
    }

    /**
     * Appends the set's entries after any rows already present, then asks the list to redraw.
     */
    fun updateData(newDevices: Set<ScanResult?>) {
        addAll(newDevices)
        notifyDataSetChanged()
    }
}
