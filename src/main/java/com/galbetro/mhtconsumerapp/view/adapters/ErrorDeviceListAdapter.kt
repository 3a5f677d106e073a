/*
 * Binds device error entries into rows, each showing the device name with its id, the error code
 * with its title, and the type with its message. The status shape and the text colour are chosen
 * by the entry's type. Row view lookups are kept in a holder stored in the view's tag. Text
 * colours are resolved through SingletonHelper.context, which must be non-null whenever a row is
 * bound. A separate helper sets a GridView's height from its adapter's measured items.
 */
package com.galbetro.mhtconsumerapp.view.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtDeviceError
import com.galbetro.mhtconsumerapp.utils.SingletonHelper

/**
 * The list parameter may be null, but getCount and getItem use !!, so a null list fails on the
 * first count.
 */
class ErrorDeviceListAdapter(context: Context, mhtDeviceErrorList: ArrayList<MhtDeviceError>?) : BaseAdapter() {

    internal var mhtDeviceErrorList: List<MhtDeviceError>? = null
    private val mInflater: LayoutInflater


    init {
        this.mhtDeviceErrorList = mhtDeviceErrorList
        mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return mhtDeviceErrorList!!.size

    }

    override fun getItem(position: Int): Any {
        return mhtDeviceErrorList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val vh: ListRowHolder
        val view: View
        if (convertView == null) {
            // Passing the parent with attachToRoot false resolves the row's layout attributes
            // against the list without attaching the row. The list view attaches it itself.
            view = mInflater.inflate(R.layout.list_error_device_row, parent, false)
            vh = ListRowHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as ListRowHolder
        }
        // These are the defaults for a type that is neither Error nor Warning, for example "Info".
        // The drawable stays 0, which clears the status background, and the text stays red.
        var imgDrawable = 0
        var txtColor = R.color.register_red
        val mhtDeviceError = mhtDeviceErrorList!![position]
        if (mhtDeviceError.type.equals("Error", ignoreCase = true)) {
            imgDrawable = R.drawable.shape_status_red
            txtColor = R.color.register_red
        } else if (mhtDeviceError.type.equals("Warning", ignoreCase = true)) {
            imgDrawable = R.drawable.shape_status_orange
            txtColor = R.color.orange


        }

        // For example, name "Pump" with id 12 is shown as "Pump (#12)".
        vh.tvDeviceIdAndName?.text = mhtDeviceError.mhtDeviceName + " (#" + mhtDeviceError.mhtDeviceId + ")"
        vh.tvErrorName?.text = mhtDeviceError.code.toString() + ": " + mhtDeviceError.title
        vh.tvMoreErrorInfo?.text = mhtDeviceError.type + ": " + mhtDeviceError.message

        vh.ivStatus?.setBackgroundResource(imgDrawable)

        vh.tvErrorName?.setTextColor(ContextCompat.getColor(SingletonHelper.context!!,txtColor))
        vh.tvMoreErrorInfo?.setTextColor(ContextCompat.getColor(SingletonHelper.context!!,txtColor))

        return view
    }

    /**
     * Measures the grid's own adapter, which need not be this one. columns must be greater than
     * zero because it divides the item count.
     */
    fun setGridViewHeightBasedOnChildren(gridView: GridView, columns: Int) {
        val listAdapter = gridView.adapter ?: // pre-condition
                return

        var totalHeight = 0
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.width, View.MeasureSpec.UNSPECIFIED)
        var items = listAdapter.count

        /*
         * Finding the no of rows
         */
        var rows = items / columns
        // The row count is rounded up: 7 items in 3 columns give 2 full rows plus 1, so 3 rows.
        if (items % columns > 0)
            rows++

        var listItem: View? = null
        // One view is measured per row, the view at index i, and its height stands for that whole
        // row. The view is passed back in as convertView, so a single view is reused across the
        // loop.
        for (i in 0 until rows) {
            listItem = listAdapter.getView(i, listItem, gridView)
            if (i == 0) {
                listItem!!.layoutParams = ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            // An UNSPECIFIED height lets the view report its natural height.
            listItem!!.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += listItem.measuredHeight
        }

        // One verticalSpacing is added per row; for example, 3 rows with 8px spacing add 24px.
        totalHeight += gridView.verticalSpacing * rows

        // The grid must already have layout params, for example by being attached to a parent. The
        // new height takes effect after requestLayout.
        val params = gridView.layoutParams
        params.height = totalHeight
        gridView.layoutParams = params
        gridView.requestLayout()

    }

    private class ListRowHolder(row: View?) {
        var tvErrorName: TextView? = null
        var tvDeviceIdAndName: TextView? = null
        var tvMoreErrorInfo: TextView? = null
        var ivStatus: View? = null

        /**
         * Each field is declared nullable, yet every lookup is cast with as, so a missing id
         * throws here rather than leaving the field null.
         */
        init {
            tvErrorName = row?.findViewById(R.id.tvErrorName) as TextView
            tvDeviceIdAndName = row?.findViewById(R.id.tvDeviceIdAndName) as TextView
            tvMoreErrorInfo = row?.findViewById(R.id.tvMoreErrorInfo) as TextView
            ivStatus = row?.findViewById(R.id.ivStatus) as ImageView
        }
    }


}
