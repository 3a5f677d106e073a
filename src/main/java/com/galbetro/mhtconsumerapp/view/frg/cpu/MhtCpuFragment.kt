/*
 * Shows one tower. The fragment registers itself with GeneralDeviceActivity for the activity's
 * button callback and with the base class as its ActionInterface, then loads the tower with the
 * stored access token once the base view exists. Taps on edit, save and delete go to base class
 * handlers, and a finished delete closes the screen.
 */
package com.galbetro.mhtconsumerapp.view.frg.cpu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import com.galbetro.mhtconsumerapp.view.frg.device.BaseObjectAppFragment

/**
 * Shows one tower (CPU): its name and last error or warning, with rename and delete.
 */
class MhtCpuFragment : BaseObjectAppFragment(), View.OnClickListener, GeneralDeviceActivity.ClickInterface, BaseObjectAppFragment.ActionInterface {

    override fun buttonClicked() {
        // The activity's button reloads the tower with the same token and ids.
        requestGetSingleDevice(readUserFromDb()?.access_token!!, deviceId, deviceAction!!, tvSync!!)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layoutId = R.layout.fragment_mht_cpu
        (activity as GeneralDeviceActivity).setInterface(this)
        // false selects the cpus/ routes in the base class
        deviceAction = false
        actionInterface = this
        val accessToken = readUserFromDb()?.access_token
        // layoutId and deviceAction are set before this call, and tvSync is read only after it.
        super.onCreateView(inflater, container, savedInstanceState)

        requestGetSingleDevice(accessToken!!, deviceId, deviceAction!!, tvSync!!)
        return myView
    }

    override fun onClick(v: View?) {
        if (v == btnEdit) {
            onBtnEditClick()
        }
        if (v == btnSave) {
            onBtnSaveClick(deviceId, deviceAction!!)
        }
        if (v == btnDelete) {
            onBtnDeleteClick(deviceId, deviceAction!!)
        }
    }

    override fun deviceDeleted() {
        activity!!.onBackPressed()
    }
}
