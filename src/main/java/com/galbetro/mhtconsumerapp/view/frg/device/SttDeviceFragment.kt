/*
 * Shows the live state of one device (battery, measuring value and valve) and lets the user switch
 * it on or off. onCreateView sets layoutId, deviceAction and actionInterface before calling
 * super.onCreateView, and reads myView only after that call, then binds the views and starts two
 * server requests. Each request runs on the io scheduler, and its result is posted back through
 * activity.runOnUiThread. tvSync is the one shared status line that the load, action and error
 * paths all write to.
 */
package com.galbetro.mhtconsumerapp.view.frg.device

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtDeviceAction
import com.galbetro.mhtconsumerapp.data.MhtSttDeviceInfo
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import rx.schedulers.Schedulers

class SttDeviceFragment : BaseObjectAppFragment(), View.OnClickListener, GeneralDeviceActivity.ClickInterface, BaseObjectAppFragment.ActionInterface {

    private var btnTurnOn: Button? = null
    private var btnTurnOff: Button? = null

    private var ivSttTopLevel: ImageView? = null
    private var ivSttBottomLevel: ImageView? = null
    private var ivSttBowlLevel: ImageView? = null

    private var tvSttBottomLevel: TextView? = null
    private var tvSttTopLevel: TextView? = null
    private var tvSttBowlLevel: TextView? = null

    /**
     * Called by GeneralDeviceActivity through the ClickInterface registered in onCreateView; it
     * reloads the device with the stored user's current access token.
     */
    override fun buttonClicked() {
        val userDetail = readUserFromDb()
        requestGetSingleDevice(
            userDetail?.access_token!!,
            deviceId,
            deviceAction!!,
            tvSync!!
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // These assignments come before super.onCreateView, so the base class already has the
        // layout, the deviceAction flag and this fragment as its ActionInterface when it runs.
        layoutId = R.layout.fragment_stt_device_controll

        (activity as GeneralDeviceActivity).setInterface(this)
        // The same true flag is passed on to requestGetSingleDevice, onBtnSaveClick and
        // onBtnDeleteClick.
        deviceAction = true
        actionInterface = this
        val accessToken = readUserFromDb()?.access_token
        super.onCreateView(inflater, container, savedInstanceState)

        tvSync = myView.findViewById(R.id.tvSync)

        btnTurnOn = myView.findViewById(R.id.btnTurnOn)
        btnTurnOff = myView.findViewById(R.id.btnTurnOff)

        ivSttTopLevel = myView.findViewById(R.id.ivSttTopLevel)
        ivSttBottomLevel = myView.findViewById(R.id.ivSttBottomLevel)
        ivSttBowlLevel = myView.findViewById(R.id.ivSttBowlLevel)

        tvSttTopLevel = myView.findViewById(R.id.tvSttTopLevel)
        tvSttBottomLevel = myView.findViewById(R.id.tvSttBottomLevel)
        tvSttBowlLevel = myView.findViewById(R.id.tvSttBowlLevel)

        // This is the general device request; the STT readings that fill the level views come from
        // the separate requestSttDeviceInfo call below.
        requestGetSingleDevice(
            accessToken!!,
            deviceId,
            deviceAction!!,
            tvSync!!
        )

        requestSttDeviceInfo(deviceId)

        UserTrackingService.trackOpenSttDevice()
        // Only the turn on and off buttons get their listener here, although onClick also handles
        // btnEdit, btnSave and btnDelete.
        btnTurnOn!!.setOnClickListener(this)
        btnTurnOff!!.setOnClickListener(this)

        return myView
    }

    /**
     * Matches the clicked view by identity against each button; turn on sends actionId 1 and turn
     * off sends actionId 2.
     */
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
        if(v == btnTurnOn){
            var mhtDeviceAction = MhtDeviceAction()
            mhtDeviceAction.actionId = 1
            requestDeviceAction(deviceId,mhtDeviceAction)
        }
        if(v == btnTurnOff){
            var mhtDeviceAction = MhtDeviceAction()
            mhtDeviceAction.actionId = 2
            requestDeviceAction(deviceId,mhtDeviceAction)
        }
    }

    /**
     * ActionInterface callback after a delete; it leaves the screen by simulating a back press.
     */
    override fun deviceDeleted() {
        activity.onBackPressed()
    }

    private fun requestDeviceAction(deviceId: Int, mhtDeviceAction: MhtDeviceAction) {

        // tvSync stays visible until the call ends. Success hides it, while failure keeps it shown
        // with the error text; a reply that finds the screen gone is dropped.
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.text = getString(R.string.sync_with_server)
           // The action is logged for tracking before the request is sent, so it is recorded
           // whether or not the server call succeeds.
           UserTrackingService.trackDeviceAction(mhtDeviceAction.actionId!!)
        // There is no observeOn, so both callbacks run on an io thread, which is why every view
        // change is wrapped in runOnUiThread.
        Constants.appApiManager
            .requestDeviceAction(readUserFromDb()?.access_token!!,deviceId,mhtDeviceAction)
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.d("sucess", "sucess delete")
                activity?.runOnUiThread {
                    tvSync!!.visibility = View.GONE
                }
            }, {
                activity?.runOnUiThread {
                    tvSync!!.text = getString(R.string.error_while_setting_data)
                }
                Log.d("errorrrrrrr", "errrororororor" + it.localizedMessage + "--- " + it.message)
            })
    }

    /**
     * On success the parsed MhtSttDeviceInfo goes to setUiFromSttDeviceData. On failure only
     * tvSync's text changes, and its visibility is left as it is.
     */
    private fun requestSttDeviceInfo(deviceId: Int) {

        Constants.appApiManager
            .requestSttDeviceInfo(readUserFromDb()?.access_token!!,deviceId)
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.d("sucess", "sucess info")
                activity?.runOnUiThread {
                   setUiFromSttDeviceData(it)
                }
            }, {
                activity?.runOnUiThread {
                    tvSync!!.text = getString(R.string.error_while_setting_data)
                }
                Log.d("errorrrrrrr", "errrororororor" + it.localizedMessage + "--- " + it.message)
            })
    }

    internal fun setUiFromSttDeviceData(
        sttDeviceInfo: MhtSttDeviceInfo
    ) {
        // These two labels show the raw strings from the server, so a value that cannot be parsed
        // still appears here even though its icon turns red below.
        tvSttTopLevel!!.text = "Battery: ${sttDeviceInfo.batt_voltage}"
        tvSttBottomLevel!!.text = "Measuring: ${sttDeviceInfo.measuring}"

        try {
            // Integer.valueOf throws on a missing or non-numeric valve_state, and the catch below
            // then shows the same red issue state as any number other than 0 or 1.
            when (Integer.valueOf(sttDeviceInfo.valve_state)) {
                0 ->{
                    tvSttBowlLevel!!.text = "Valve is OFF"
                    ivSttBowlLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_orange))
                }
                1 ->{
                    tvSttBowlLevel!!.text = "Valve is ON"
                    ivSttBowlLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_green))
                }
                else->{
                    tvSttBowlLevel!!.text = "Detected issue with valve!"
                    ivSttBowlLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
                }
            }
        } catch (e: Exception) {
            tvSttBowlLevel!!.text = "Detected issue with valve!"
            ivSttBowlLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
        }

        try {
            // Thresholds for the battery icon: "85" gives green, "55" gives orange, and "12" gives
            // red. A value that is not a whole-number string lands in the catch and also gives
            // red.
            val battery: Int = Integer.valueOf(sttDeviceInfo.batt_voltage)
            when {
                battery >= 70 -> {
                    ivSttTopLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_green))
                }
                battery >= 40 && battery < 70 -> {
                    ivSttTopLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_orange))
                }
                battery < 40 -> {
                    ivSttTopLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
                }
            }
        } catch (e: Exception) {
            ivSttTopLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
        }
        try {
            // The measuring icon uses the same 70 and 40 cut-offs and the same red fallback for a
            // value that cannot be parsed.
            var measuring: Int = Integer.valueOf(sttDeviceInfo.measuring)
            when {
                measuring >= 70 -> {
                    ivSttBottomLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_green))
                }
                measuring >= 40 && measuring < 70 -> {
                    ivSttBottomLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_orange))
                }
                measuring < 40 -> {
                    ivSttBottomLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
                }
            }
        } catch (e: Exception) {
            ivSttBottomLevel!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape_status_red))
        }
    }
}
