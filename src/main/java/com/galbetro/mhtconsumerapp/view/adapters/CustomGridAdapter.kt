/*
 * Binds a list of device records into grid cells, each showing the device name, an icon chosen by
 * device type, and a status dot coloured by the device's most recent error entry. getCount reads
 * the list given at construction. getView reuses a recycled cell when one is passed in, and keeps
 * that cell's view lookups in a ListRowHolder stored in the view's tag. Tapping a cell opens
 * GeneralDeviceActivity for that device unless isAccountBlocked is set, in which case a toast is
 * shown. Both of these use SingletonHelper.context rather than mContext.
 */
package com.galbetro.mhtconsumerapp.view.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity

class CustomGridAdapter(var mContext: Context, mhtDevicesDataList: List<MhtDeviceData>,var  isAccountBlocked : Boolean) : BaseAdapter() {

    internal var mhtDevicesDataList: List<MhtDeviceData>? = null


    init {
        this.mhtDevicesDataList = mhtDevicesDataList
    }


    override fun getCount(): Int {
        // The init block always assigns the non-null constructor list to this field, so the !!
        // holds unless the field is later set to null.
        return mhtDevicesDataList!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val grid: View
        val vh: ListRowHolder
        if (convertView == null) {

            // Because no parent is passed, the row's root layout attributes are not resolved
            // against the grid.
            grid = mInflater.inflate(R.layout.grid_row, null)
            vh = ListRowHolder(grid)
            grid.tag = vh
        } else {
            grid = convertView
            vh = grid.tag as ListRowHolder
        }
        val mhtDevice = mhtDevicesDataList!![position]
        vh.tvTowerName.text = mhtDevice.name

        // Type 1 and type 2 each have their own icon. Any other value, for example 5, falls
        // through to the CPU icon.
        when (mhtDevice.type) {
            1 -> vh.ivImage.setBackgroundResource(R.drawable.ic_toalet)
            2 -> vh.ivImage.setBackgroundResource(R.drawable.ic_ac_register)
            else -> vh.ivImage.setBackgroundResource(R.drawable.ic_cpu)
        }

        // Green is shown when the error list is null or empty, or its last entry is neither an error
        // nor a warning.
        if (mhtDevice.errors != null && !mhtDevice.errors!!.isEmpty()) {
            // The status follows the type of the most recent error entry
            val mhtDeviceErrorType = mhtDevice.errors!![mhtDevice.errors!!.lastIndex]?.type
            // The type may be null because of the ?. lookup. A null String? never equals a
            // non-null literal, so a null type ends up in the green branch.
            if (mhtDeviceErrorType.equals("Error", ignoreCase = true)) {
                vh.ivDeviceStatus.setBackgroundResource(R.drawable.shape_status_red)
            } else if (mhtDeviceErrorType.equals("Warning", ignoreCase = true)) {
                vh.ivDeviceStatus.setBackgroundResource(R.drawable.shape_status_orange)
            } else {
                vh.ivDeviceStatus.setBackgroundResource(R.drawable.shape_status_green)
            }
        } else {
            vh.ivDeviceStatus.setBackgroundResource(R.drawable.shape_status_green)
        }

        // The listener is set again on every bind, so a recycled cell always opens the device for
        // its current position. isAccountBlocked is read at tap time, so changing it affects cells
        // that are already shown.
        vh.llRoot.setOnClickListener {
            val deviceId = mhtDevice.id
            val typeId = mhtDevice.type
            if(!isAccountBlocked){
                val intent = Intent(SingletonHelper.context, GeneralDeviceActivity::class.java)
                intent.putExtra("DEVICE_ID", deviceId)
                intent.putExtra("DEVICE_TYPE", typeId)
                // Starting an activity from a context that is not an Activity requires this flag.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                SingletonHelper.context?.startActivity(intent)
            }
            else{
                Toast.makeText(SingletonHelper.context,"This account is blocked!",Toast.LENGTH_SHORT).show()
            }

        }

        return grid
    }

    /**
     * Each lookup is cast with as, so a layout that lacks any of these ids throws while the holder
     * is being built.
     */
    private class ListRowHolder(row: View?) {
        val tvTowerName: TextView = row?.findViewById(R.id.tvTowerName) as TextView
        val ivImage: ImageView = row?.findViewById(R.id.ivImage) as ImageView
        val ivDeviceStatus: ImageView = row?.findViewById(R.id.ivDeviceStatus) as ImageView
        val llRoot: LinearLayout = row?.findViewById(R.id.llRoot) as LinearLayout

    }
}
