/*
 * Shows a pull-to-refresh list of device errors built from the signed-in user's CPUs. A refresh
 * reads the stored access token, requests the customer's CPUs on an IO thread, then on the UI
 * thread saves them, rebuilds the error list and stops the spinner. setData builds its list from
 * readCpusFromDb and never reads its argument, so the save comes before it.
 */
package com.galbetro.mhtconsumerapp.view.frg.messages

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtDeviceError
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.adapters.ErrorDeviceListAdapter
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment
import rx.schedulers.Schedulers

class MessagesFragment : BaseAppFragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    var lvErrorDeviceList: ListView? = null
    internal var swiperefresh: SwipeRefreshLayout? = null
    var mhtErrorList: ArrayList<MhtDeviceError> = ArrayList()

    override fun onRefresh() {
        this.swiperefresh!!.isRefreshing = true
        val response = readUserFromDb()
        // Throws NullPointerException when no user is stored or its token is null, before any
        // request starts.
        val accessToken = response?.access_token!!
        requestAllUserCpus(accessToken)
    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_device_list, container, false)
        lvErrorDeviceList = view.findViewById(R.id.lvErrorDeviceList)
        swiperefresh = view.findViewById(R.id.swiperefresh)
        swiperefresh!!.isEnabled = true
        swiperefresh!!.setOnRefreshListener(this)
        // Loads the list on first show; this needs swiperefresh set and wired above, or the call
        // fails on the !! inside onRefresh.
        onRefresh()

        UserTrackingService.trackOpenMessagesScreen()

        return view
    }

    fun requestAllUserCpus(accessToken:String) {
        val observable = Constants.appApiManager.requestCustomerCpus(accessToken);
        // The request runs on the IO scheduler, and both callbacks post back with runOnUiThread.
        // If the fragment has no activity by then, they do nothing and the spinner keeps its
        // state.
        observable.subscribeOn(Schedulers.io())
            .subscribe(
                    { cpuListData ->
                        activity?.runOnUiThread {
                            saveCpusToDb(cpuListData?.items)
                            setData(cpuListData?.items)
                            swiperefresh!!.isRefreshing = false
                        }
                    },
                    { error ->
                        activity?.runOnUiThread {
                            // The refresh indicator is cleared on failure too, so it does not
                            // keep spinning, and the user is told the list was not loaded.
                            swiperefresh!!.isRefreshing = false
                            Toast.makeText(context, getString(R.string.error_while_loading_data), Toast.LENGTH_SHORT).show()
                        }
                    })
    }

     internal fun setData(items: List<MhtCpuData>?) {
        mhtErrorList.clear()
        mhtErrorList = ArrayList()
        readCpusFromDb()?.forEach {
            it.devices?.forEach {
                // Devices whose errors are null or empty add nothing to the list.
                if(it.errors != null && !it.errors!!.isEmpty()) {
                    val mhtDeviceId = it.id
                    val mhtDeviceName = it.name
                    it.errors?.forEach {
                        var mhtError = it
                        // Each error object is changed in place to carry its device's id and name.
                        // For example, device A with errors e1 and e2 plus device B with none
                        // gives [e1(A), e2(A)].
                        mhtError.mhtDeviceId = mhtDeviceId
                        mhtError.mhtDeviceName = mhtDeviceName
                        mhtErrorList.add(mhtError)
                     }
                }
            }
        }
        // context!! throws if the fragment is detached when this runs.
        val adapter = ErrorDeviceListAdapter(context!!, mhtErrorList)
        this.lvErrorDeviceList?.adapter = adapter
        adapter.notifyDataSetChanged()
    }
}
