/*
 * Fills a list view with one row per device that is not connected, showing a short type label with
 * the device id, its name and a type icon. The constructor keeps the caller's list and a layout
 * inflater, and getCount, getItem and getView all read that same list by position. getView
 * inflates a row only when no recycled view is offered, and stores a holder of the row's views in
 * the view's tag so reused rows skip the lookup.
 */
package com.galbetro.mhtconsumerapp.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtDeviceData

class NotConnectedDevicesListAdapter(
        context: Context,
        mhtNotConnectedDeviceList: ArrayList<MhtDeviceData>?
) : BaseAdapter() {

    /**
     * The constructor's list replaces this empty default in init, so the adapter reads the
     * caller's list itself and not a copy.
     */
    internal var mhtNotConnectedDeviceList: List<MhtDeviceData>? = ArrayList()

    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(context)
        this.mhtNotConnectedDeviceList = mhtNotConnectedDeviceList
    }

    override fun getCount(): Int {
        return mhtNotConnectedDeviceList!!.size
    }

    override fun getItem(position: Int): Any {
        return mhtNotConnectedDeviceList!![position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so an item's id changes whenever the list order changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?,
                         parent: ViewGroup): View? {
        val vh: ListRowHolder
        val view: View
        if (convertView == null) {
            view = this.mInflater.inflate(R.layout.list_not_connected_device_row, parent, false)
            vh = ListRowHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as ListRowHolder
        }
        val mhtDevice = mhtNotConnectedDeviceList!![position]

        // Only types 1 and 2 choose a label and an icon.
        if (mhtDevice.type == 1) {
            vh.tvDeviceIdAndType?.text = "STT"
            vh.ivDevice!!.setBackgroundResource(R.drawable.ic_toalet)
        } else if (mhtDevice.type == 2) {
            vh.tvDeviceIdAndType?.text = "AC"
            vh.ivDevice!!.setBackgroundResource(R.drawable.ic_ac_register)
        }
        // The id is appended after the label, so a type 1 device with id 7 shows "STT (#7)".
        vh.tvDeviceIdAndType?.append(" (#" + mhtDevice.id + ")")
        vh.tvDeviceName?.text = mhtDevice.name

        return view
    }

    private class ListRowHolder(row: View?) {
        var tvDeviceName: TextView? = null
        var tvDeviceIdAndType: TextView? = null
        var ivDevice: ImageView? = null

        init {
            this.tvDeviceName = row?.findViewById(R.id.tvDeviceName) as TextView
            this.tvDeviceIdAndType = row?.findViewById(R.id.tvDeviceIdAndType) as TextView
            this.ivDevice = row?.findViewById(R.id.ivDevice) as ImageView
        }
    }
}
