/*
 * Fragment that lists the customer's devices and keeps them in sync with the server. Each refresh
 * (from view creation, resume or a swipe) runs a chain: fetch the device list, save it to the
 * local database, then fetch the customer info. The list is built only after the customer info
 * arrives, and the account flags are handed to the host activity through OnCustomerInfo. The view
 * fields and accessToken are shared by every step, so onCreateView must run before any refresh.
 */
package com.galbetro.mhtconsumerapp.view.frg.device

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtCpuListData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.MainActivity
import com.galbetro.mhtconsumerapp.view.adapters.CpuDeviceListAdapter
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import rx.schedulers.Schedulers

class CpuAndDeviceFragment : BaseAppFragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until onCreateView inflates the layout; every method dereferences these with !!, so
     * none may run before the view exists.
     */
    private var lvDevices: ListView? = null
    private var tvSync: TextView? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Overwritten in onCreateView with the stored user's token; both server requests read it.
     */
    var accessToken = "123"
    /**
     * The host activity, cast in onCreateView; it receives each successful customer-info response.
     */
    var onCustomerInfo: OnCustomerInfo? = null
    /**
     * Turns the spinner on; only the success or error handlers further down the request chain turn
     * it off.
     */
    override fun onRefresh() {
        swiperefresh!!.isRefreshing = true
        requestAllUserCpus(accessToken)
    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }

    /**
     * Views are looked up before setData and onRefresh because both use them. The token is read
     * before onRefresh so the first request sends it. A host that is not a MainActivity, or no
     * stored user or token, throws here.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_cpu_device_list, container, false)
        lvDevices = view.findViewById(R.id.lvDevices)
        tvSync = view.findViewById(R.id.tvSync)
        swiperefresh = view.findViewById(R.id.swiperefresh)
        onCustomerInfo = activity as MainActivity
        setData()
        accessToken = readUserFromDb()?.access_token!!
        swiperefresh!!.setOnRefreshListener(this)
        onRefresh()
        UserTrackingService.trackOpenMyDevicesScreen()
        return view
    }

    override fun onResume() {
        super.onResume()
        onRefresh()
    }

    /**
     * No observeOn is applied, so the success handler runs on the io thread and saves the devices
     * there. The error handler switches to the UI thread before touching views.
     */
    fun requestAllUserCpus(accessToken: String) {
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.setText(getString(R.string.sync_with_server))

        subscriptions.add(Constants.appApiManager.requestCustomerCpus(accessToken)
                .subscribeOn(Schedulers.io())
                .subscribe({ cpuListData: MhtCpuListData ->
                    saveCpusToDb(cpuListData.items)
                    // The customer-info request is chained here, so the refresh spinner stops only
                    // when it completes or fails.
                    getCustomerInfo(cpuListData.items)

                }, { e ->
                    activity?.runOnUiThread {

                        Log.d("CpusFrg error", "${e.localizedMessage}--- ${e.message}")
                        tvSync!!.setText(getString(R.string.error_while_loading_data))
                        tvSync!!.visibility = View.VISIBLE
                        swiperefresh!!.isRefreshing = false
                    }
                }))
    }

    /**
     * Reads the cached devices but never shows them; whether the cache is empty or not, it only
     * stops the spinner.
     */
    private fun setData() {
        val mhtCpuList = readCpusFromDb()

        if (mhtCpuList != null && !mhtCpuList.isEmpty()) {
            activity?.runOnUiThread {
                swiperefresh!!.isRefreshing = false
                Log.d("CpuAndDeviceFrg", "setData: isEmpty: ${mhtCpuList.isEmpty()}")
            }
            return
        }

        Log.d("CpuAndDeviceFrg", "mhtCpuList: isEmpty: ${mhtCpuList?.isEmpty()}")
        swiperefresh!!.isRefreshing = false
    }

    /**
     * The list passed in (possibly null) goes unchanged to the adapter. A blocked account wins
     * over a payment warning: with is_blocked true and a non-blank warning, the blocked message is
     * shown.
     */
    fun getCustomerInfo(mhtCpuList: List<MhtCpuData>?) {

        subscriptions.add(Constants.appApiManager.requestCustomerInfo(accessToken)
                .subscribeOn(Schedulers.io())
                .subscribe({ userLoginResponse: UserLoginDataResponse? ->
                    activity?.runOnUiThread {

                        val isAccBlocked = userLoginResponse!!.is_blocked
                        val isPaymentWarning = !userLoginResponse.payment_warning.isNullOrBlank()
                        if (isAccBlocked || isPaymentWarning) {
                            tvSync!!.visibility = View.VISIBLE
                            tvSync!!.text = if (isAccBlocked) "This account is blocked!" else userLoginResponse.payment_warning
                        } else {
                            tvSync!!.visibility = View.GONE
                        }
                        swiperefresh!!.isRefreshing = false
                        Log.d("CpuAndDeviceFrg", "onCustomerInfo: isEmpty: ${mhtCpuList?.isEmpty()}")
                        onCustomerInfo!!.customerInfoRefreshed(userLoginResponse)

                        // The adapter receives the blocked flag alongside the device list.
                        if (lvDevices != null) {
                            lvDevices!!.adapter = CpuDeviceListAdapter(context!!, mhtCpuList, isAccBlocked)
                        }

                    }

                }, { e ->
                    Log.d("CpuAndDeviceFrg", "onCustomerInfo: error: ${mhtCpuList?.isEmpty()}")
                    // The log call runs on the io thread; the views are updated only inside
                    // runOnUiThread.
                    activity?.runOnUiThread {
                        tvSync!!.setText(getString(R.string.error_while_loading_data))
                        tvSync!!.visibility = View.VISIBLE
                        swiperefresh!!.isRefreshing = false
                    }
                }))
    }
    /**
     * Implemented by the host activity, which is told about every refreshed customer-info
     * response.
     */
    interface OnCustomerInfo {
        fun customerInfoRefreshed(userLoginResponse: UserLoginDataResponse)
    }

}
