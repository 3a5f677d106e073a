/*
 * Fills a list view with one row per Wi-Fi scan result, and each row shows only the network's
 * SSID. The constructor keeps the caller's list, and getView reuses recycled rows through a holder
 * kept in the view's tag. A new row is inflated only when no view is offered.
 */
package com.galbetro.mhtconsumerapp.view.adapters

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.galbetro.mhtconsumerapp.R

class WifiAdapter(
        context: Context,
        wifiList: ArrayList<ScanResult>?
) : BaseAdapter() {

    internal var wifiList: List<ScanResult>? = ArrayList()

    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(context)
        this.wifiList = wifiList
    }
    override fun getCount(): Int {
        return wifiList!!.size
    }

    override fun getItem(position: Int): Any {
        return wifiList!![position]
    }

    /**
     * Ids are list positions and mean nothing beyond the current order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view: View
        val vh: ListRowHolder
        if (convertView == null) {
            view = this.mInflater.inflate(R.layout.list_wifi_row, parent, false)
            vh = ListRowHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as ListRowHolder
        }
        val wifi = wifiList!![position]

        vh.tvWifiName?.text = wifi.SSID

        return view
    }

    /**
     * Caches the name view so a reused row needs no new lookup.
     */
    private class ListRowHolder(row: View?) {
        var tvWifiName: TextView? = null

        init {
            this.tvWifiName = row?.findViewById(R.id.tvWifiName) as TextView
        }
    }
}
