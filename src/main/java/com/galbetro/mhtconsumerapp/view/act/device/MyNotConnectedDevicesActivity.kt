/*
 * Fetches the customer's devices through the API manager, keeps only those whose cpu is null, and
 * shows them in a list that supports pull-to-refresh. onCreate reads the auth token from the
 * intent, wires the listeners and starts the first load through onRefresh. Each load adds its
 * request to one shared CompositeSubscription, which onDestroy unsubscribes. Results and errors
 * are handled on the UI thread, and both paths stop the refresh spinner.
 */
package com.galbetro.mhtconsumerapp.view.act.device

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity
import com.galbetro.mhtconsumerapp.view.adapters.NotConnectedDevicesListAdapter

import java.util.ArrayList

import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Shows the customer's devices that are not connected (devices without a CPU).
 **/
class MyNotConnectedDevicesActivity : BaseAppActivity(), SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    private var ivBack: ImageView? = null
    private var auth: String? = null
    private var lvNotConnectedDevices: ListView? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    /**
     * An array list that contains all not connected devices  List
     * @see ArrayList
     */
    private var mhtNotConnectedDeviceList: ArrayList<MhtDeviceData>? = ArrayList()
    /**
     * Device list requests; they are unsubscribed when the screen is destroyed.
     */
    private val subscriptions = CompositeSubscription()

    override fun onClick(v: View?) {
        if (v == ivBack) {
            onBackPressed()
        }
    }

    override fun onRefresh() {
        getNotConnectedDevices()
    }


    /**
     * Initialisation of view is done here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_not_connected_devices)
        // A missing "AUTH" extra is not caught here: it leaves auth null, and auth!! in
        // getNotConnectedDevices then throws on the first load.
        auth = intent.extras!!.getString("AUTH")

        lvNotConnectedDevices = findViewById(R.id.lvNotConnectedDevices)
        swiperefresh = findViewById(R.id.swiperefresh)
        ivBack = findViewById(R.id.ivBack)

        swiperefresh!!.isEnabled = true
        swiperefresh!!.setOnRefreshListener(this)
        ivBack!!.setOnClickListener(this)
        // The first load takes the same path as a swipe gesture.
        onRefresh()
    }

    /**
     * With the help of this method get customer not connected devices
     */
    private fun getNotConnectedDevices() {
        val appApiCallManager: AppApiCallManager = Constants.appApiManager
        // The request runs on an IO thread and its callbacks arrive off the main thread, so both
        // callbacks post their work with runOnUiThread before touching views.
        subscriptions.add(appApiCallManager.requestCustomerDevices(auth!!).subscribeOn(Schedulers.io())
                .subscribe({value ->
                    runOnUiThread {
                        // Clearing first makes a refresh replace the list rather than append to
                        // it; if items is null, an empty list is shown.
                        mhtNotConnectedDeviceList!!.clear()
                        value.items?.let {
                            for (mhtDeviceData in it) {
                                // For example, four returned devices with cpu values A, null, B,
                                // null leave two entries in the list.
                                if (mhtDeviceData.cpu == null) {
                                    mhtNotConnectedDeviceList!!.add(mhtDeviceData)
                                }
                            }
                        }
                        setData(mhtNotConnectedDeviceList!!)
                        swiperefresh!!.isRefreshing = false
                    }

                }, { error ->
                    runOnUiThread {
                        Toast.makeText(
                                this, getString(R.string.error_while_adding_device),
                                Toast.LENGTH_SHORT
                        ).show()
                        swiperefresh!!.isRefreshing = false
                        Log.d("errorrrrrrr", "errrororororor" + error.localizedMessage + "--- " + error.message)
                    }

                }))
    }

    override fun onDestroy() {
        // This stops results of requests still in flight from reaching the screen after it is
        // gone.
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    private fun setData(mhtDevicesList: ArrayList<MhtDeviceData>) {
        // Each load builds a new adapter over the same reused list, with the context from
        // SingletonHelper rather than this activity.
        val notConnectedDeviceAdapter = NotConnectedDevicesListAdapter(SingletonHelper.context!!, mhtDevicesList)
        lvNotConnectedDevices?.adapter = notConnectedDeviceAdapter
        notConnectedDeviceAdapter.notifyDataSetChanged()
    }
}
