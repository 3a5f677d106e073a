/*
 * Binds a list of MhtCpuData into list rows showing the serial, the name, a status dot chosen from
 * the last entry in errors, and a nested grid of the CPU's devices backed by CustomGridAdapter.
 * getView reuses rows through a ListRowHolder kept in the view tag, so view lookups run only when
 * a row is inflated. Both the open-device click and the nested grid need SingletonHelper.context
 * to be non-null. isAccountBlocked decides whether a tap opens GeneralDeviceActivity or shows a
 * toast. setGridViewHeightBasedOnChildren separately sets a GridView's height from measured item
 * heights.
 */
package com.galbetro.mhtconsumerapp.view.adapters

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import com.galbetro.mhtconsumerapp.view.custom.NonScrollableGridView

/**
 * The click listener reads isAccountBlocked when it fires, so changing it affects rows already
 * bound, while each nested grid adapter gets the value from when its row was bound.
 */
class CpuDeviceListAdapter(context: Context, mhtCpuDataList: List<MhtCpuData>?, var isAccountBlocked: Boolean) : BaseAdapter() {


    internal var mhtCpuDataList: List<MhtCpuData>? = null

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    init {
        this.mhtCpuDataList = mhtCpuDataList
    }

    override fun getCount(): Int {
        // The constructor accepts a null list, but getCount and getItem throw if it is still null
        // when the list view asks for rows.
        return mhtCpuDataList!!.size
    }

    override fun getItem(position: Int): Any {
        return mhtCpuDataList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val vh: ListRowHolder

        var row = convertView
        if (row == null) {
            row = mInflater.inflate(R.layout.list_cpu_device_row, parent, false)
            vh = ListRowHolder(row)
            row.tag = vh
        } else {
            // A recycled row already carries the holder set when it was inflated, so its child
            // views are not looked up again.
            vh = row.tag as ListRowHolder
        }

        val mhtCpuData = mhtCpuDataList!![position]

        // A serial_number of A12 is shown as #A12.
        vh.tvCpuSerialNumber?.text = "#" + mhtCpuData.serial_number

        vh.tvCpuName?.text = mhtCpuData.name


        /*cpu status will be computed here*/
        if (mhtCpuData.errors != null && mhtCpuData.errors!!.isNotEmpty()) {
            // if errors or warnings will be red or orange

            // if error red else orange
            if (mhtCpuData.errors?.get(mhtCpuData.errors!!.lastIndex)?.type.equals("Error", true)) {
                // Only the last error decides the status, and the type match ignores case, so
                // "error" or "ERROR" both give red.
                vh.ivStatus?.setBackgroundResource(R.drawable.shape_status_red)

                vh.tvWarningOrError?.visibility = View.VISIBLE
                vh.tvWarningOrError?.text = mhtCpuData.errors?.get(mhtCpuData.errors!!.lastIndex)?.message
                vh.tvWarningOrError?.setTextColor(ContextCompat.getColor(SingletonHelper.context!!, R.color.register_red))

            } else if (mhtCpuData.errors?.get(mhtCpuData.errors!!.lastIndex)?.type.equals("Warning", true)) {

                vh.ivStatus?.setBackgroundResource(R.drawable.shape_status_orange)

                vh.tvWarningOrError?.visibility = View.VISIBLE
                vh.tvWarningOrError?.text = mhtCpuData.errors?.get(mhtCpuData.errors!!.lastIndex)?.message
                vh.tvWarningOrError?.setTextColor(ContextCompat.getColor(SingletonHelper.context!!, R.color.orange))


            } else { // no error or warning
                // When the last entry's type is neither Error nor Warning, the row is green and
                // the message is hidden even though errors is non-empty.
                vh.ivStatus?.setBackgroundResource(R.drawable.shape_status_green)
                vh.tvWarningOrError?.visibility = View.GONE
            }


        } else {
            // Null or empty errors also give green, and hiding the message clears any text left on
            // a recycled row.
            vh.ivStatus?.setBackgroundResource(R.drawable.shape_status_green)
            vh.tvWarningOrError?.visibility = View.GONE
        }

        // The listener is set again on every bind, so a recycled row opens the id of the item it
        // now shows.
        vh.tvCpuOpenInNew?.setOnClickListener {

            if (!isAccountBlocked) {

                val mainIntent = Intent(SingletonHelper.context, GeneralDeviceActivity::class.java)
                mainIntent.putExtra("DEVICE_ID", mhtCpuData.id)
                mainIntent.putExtra("DEVICE_TYPE", 999)
                // NEW_TASK allows startActivity to be called from a context that is not an
                // Activity.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                SingletonHelper.context?.startActivity(mainIntent)

            } else {
                Toast.makeText(SingletonHelper.context, "This account is blocked!", Toast.LENGTH_SHORT).show()
            }


        }


        // A new grid adapter is built on each bind, and a null devices list throws here.
        vh.gridDevice?.adapter = CustomGridAdapter(SingletonHelper.context!!, mhtCpuData.devices!!, isAccountBlocked)


        return row
    }

    fun setGridViewHeightBasedOnChildren(gridView: GridView, columns: Int) {
        val listAdapter = gridView.adapter ?: return

        val desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.width, View.MeasureSpec.UNSPECIFIED)
        var totalHeight = 0
        val items = listAdapter.count
        // Rows is the item count divided by columns, rounded up: 7 items in 3 columns gives 2 with
        // remainder 1, so 3 rows.
        var rows = items / columns
        if (items % columns > 0) {
            rows++
        }

        // one item is measured per row
        var view: View? = null
        for (i in 0 until rows) {
            // Positions 0 to rows-1 are measured, and the previous view is passed back so the
            // adapter can reuse it.
            view = listAdapter.getView(i, view, gridView)
            if (i == 0) {
                view!!.layoutParams = ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            view!!.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += view.measuredHeight
        }

        // Vertical spacing is added once per row, so 3 rows with a spacing of 10 add 30.
        totalHeight += gridView.verticalSpacing * rows


        val params = gridView.layoutParams
        params.height = totalHeight
        gridView.layoutParams = params
        gridView.requestLayout()


    }


    /**
     * Row view holder for the CPU list
     */
    private class ListRowHolder(row: View?) {
        var tvCpuName: TextView? = null
        var tvCpuSerialNumber: TextView? = null
        var tvCpuOpenInNew: TextView? = null
        var tvWarningOrError: TextView? = null
        var gridDevice: NonScrollableGridView? = null

        var ivStatus: View? = null

        init {
            // Each cast throws if row is null or the id is missing from the layout, so a holder
            // never ends up with null views.
            this.tvCpuName = row?.findViewById<TextView>(R.id.tvCpuName) as TextView
            this.tvCpuSerialNumber = row?.findViewById<TextView>(R.id.tvCpuSerialNumber) as TextView
            this.tvCpuOpenInNew = row?.findViewById<TextView>(R.id.tvCpuOpenInNew) as TextView
            this.tvWarningOrError = row?.findViewById<TextView>(R.id.tvWarningOrError) as TextView
            this.gridDevice = row?.findViewById<NonScrollableGridView>(R.id.gridDevice) as NonScrollableGridView
            this.ivStatus = row?.findViewById<View>(R.id.ivStatus) as ImageView

        }

    }


}
