/*
 * Shows and controls one air-conditioning device. The base class inflates the layout from layoutId
 * into myView, and the views are then looked up from it. On open, the fragment loads the device
 * record and its climate readings from the server. Each press on a control becomes an
 * MhtDeviceAction with a numeric actionId, sent through requestDeviceAction, which shows tvSync
 * while the request runs. Heat and cool modes are kept exclusive by enabling only one slider at a
 * time, and the enabled slider decides what a tap on tvTemp sends. Server replies arrive on an io
 * thread and reach the views only through runOnUiThread.
 */
package com.galbetro.mhtconsumerapp.view.frg.device

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtAcDeviceInfo
import com.galbetro.mhtconsumerapp.data.MhtDeviceAction
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import java.util.Calendar
import rx.schedulers.Schedulers

class AirConditionDeviceFragment : BaseObjectAppFragment(), View.OnClickListener, GeneralDeviceActivity.ClickInterface
        , BaseObjectAppFragment.ActionInterface, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    // All view fields stay null until onCreateView fills them, so the !! uses elsewhere throw if
    // they run before the view exists.
    private var sFan : Switch? = null
    private var btnCool : Button? = null
    private var btnHeat : Button? = null
    private var btnTurnOn : Button? = null
    private var btnTurnOff : Button? = null
    private var tvTemp : TextView? = null
    private var tvHumidity : TextView? = null
    private var tvTime : TextView? = null
    private var seekBarHeating : SeekBar? = null
    private var seekBarCooling : SeekBar? = null

    // Called by GeneralDeviceActivity through the ClickInterface registered in onCreateView. It
    // reloads the device with the current deviceAction flag and throws if no stored user or token
    // is found.
    override fun buttonClicked() {
        requestGetSingleDevice(readUserFromDb()?.access_token!!, deviceId, deviceAction!!, tvSync!!)
    }

    // Runs for both sliders; changes made in code, such as loading the device, keep the text.
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) tvTemp!!.text = "Press to set $progress"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // layoutId, deviceAction and actionInterface are assigned before super.onCreateView so the
        // base class sees them when it builds myView.
        layoutId = R.layout.activity_air_condition_controll
        deviceAction = true
        actionInterface = this
        (activity as GeneralDeviceActivity).setInterface(this)
        // The token is read once here, and the !! when it is used below throws if no user is
        // stored.
        val accessToken = readUserFromDb()?.access_token
        super.onCreateView(inflater, container, savedInstanceState)
        sFan = myView.findViewById(R.id.sFan)
        btnCool = myView.findViewById(R.id.btnCooling)
        btnHeat = myView.findViewById(R.id.btnHeating)
        btnTurnOn = myView.findViewById(R.id.btnTurnOn)
        btnTurnOff = myView.findViewById(R.id.btnTurnOff)
        tvTemp = myView.findViewById(R.id.tvTemp)
        tvHumidity = myView.findViewById(R.id.tvHumidity)
        tvSync = myView.findViewById(R.id.tvSync)
        tvTime = myView.findViewById(R.id.tvTime)
        seekBarHeating = myView.findViewById(R.id.seekBarHeating)
        seekBarCooling = myView.findViewById(R.id.seekBarCooling)
        seekBarHeating!!.setOnSeekBarChangeListener(this)
        seekBarCooling!!.setOnSeekBarChangeListener(this)
        btnCool!!.setOnClickListener(this)
        btnHeat!!.setOnClickListener(this)
        btnTurnOn!!.setOnClickListener(this)
        btnTurnOff!!.setOnClickListener(this)
        tvTemp!!.setOnClickListener(this)
        val calendar=Calendar.getInstance()
        val year=calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based
        val month=calendar[Calendar.MONTH] + 1
        val day=calendar[Calendar.DAY_OF_MONTH]
        // The date parts are not zero-padded, so a single-digit day or month shows as one digit.
        tvTime?.text = "$day.$month.$year\nDate"
        sFan?.setOnCheckedChangeListener(this)


        // The true here matches deviceAction = true above, rather than reading
        // deviceAction.
        requestGetSingleDevice(accessToken!!, deviceId, true, tvSync!! )
        // This reply comes back asynchronously, usually after setHeatButtons below has run, so its
        // mode choice wins.
        requestAcDeviceInfo(deviceId)
        UserTrackingService.trackOpenAirConditionDevice()
        // The view opens in heat mode without sending an action to the device. The device info
        // reply may then switch the view to cool.
        setHeatButtons()
        return myView
    }

    // These are separate ifs rather than else-ifs, but a view can match only one of them. Action
    // ids used here: 1 on, 2 off, 100 cool, 200 heat; fan ids 300 and 301 are sent from
    // onCheckedChanged.
    override fun onClick(view : View?) {
        if (view == btnEdit){
            onBtnEditClick()
        }
        if (view == btnSave){
            //save
            onBtnSaveClick(deviceId, true)
        }
        if (view == btnDelete){
            onBtnDeleteClick(deviceId, true)
        }
        // The view changes mode before the server answers. A failed request leaves the new mode
        // shown, with the error text in tvSync.
        if (view == btnCool){
            //cool
            setCoolButtons()
            var action  = MhtDeviceAction()
            action.actionId = 100
            requestDeviceAction(deviceId, action)
        }
        if (view == btnHeat){
            setHeatButtons()
            var action  = MhtDeviceAction()
            action.actionId = 200
            requestDeviceAction(deviceId, action)

        }
        if (view == btnTurnOn){
            var action  = MhtDeviceAction()
            action.actionId = 1
            requestDeviceAction(deviceId, action)
        }
        if (view == btnTurnOff){
            var action  = MhtDeviceAction()
            action.actionId = 2
            requestDeviceAction(deviceId, action)
        }
        // A tap on the temperature text sends the enabled slider's value. Cooling is checked
        // first, though setHeatButtons and setCoolButtons never leave both enabled.
        if (view == tvTemp){

            var action  = MhtDeviceAction()
            if (seekBarCooling?.isEnabled == true){
                action.actionId = seekBarCooling?.progress
            } else if (seekBarHeating?.isEnabled == true){
                action.actionId = seekBarHeating?.progress
            }
            // A slider at 0 sends nothing. For example, the heating slider at 22 gives actionId 22
            // × 987 = 21714.
            if (action.actionId != 0) {
                // the chosen temperature is sent as an action id multiplied by 987
                action.actionId = action.actionId!! * 987
                requestDeviceAction(deviceId, action)
            }
        }
    }

    // Enables only the heating slider and highlights the heat button. context!! throws if the
    // fragment is detached.
    private fun setHeatButtons(){
        seekBarCooling?.isEnabled = false
        seekBarHeating?.isEnabled = true
        btnCool!!.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
        btnHeat!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.register_red_light))
    }

    private fun setCoolButtons(){
        seekBarCooling?.isEnabled = true
        seekBarHeating?.isEnabled = false
        btnCool!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.primary_dark))
        btnHeat!!.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
    }

    // Shows the sync text, records the action id with tracking, and adds the request to
    // subscriptions. actionId!! throws if no id was set. On success tvSync is hidden; on failure
    // it keeps showing and holds the error text.
    private fun requestDeviceAction(deviceId:Int, action: MhtDeviceAction){
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.text = getString(R.string.sync_with_server)
        UserTrackingService.trackDeviceAction(action.actionId!!)
        subscriptions.add(Constants.appApiManager.requestDeviceAction(readUserFromDb()?.access_token!!, deviceId, action)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess delete")

                    // The request is subscribed on the io scheduler, so view changes are posted
                    // back to the UI thread, unless the screen has gone.
                    activity?.runOnUiThread {
                        tvSync!!.visibility = View.GONE
                    }

                }, { error ->
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_while_setting_data)
                    }
                    Log.d("errorrrrrrr", "errrororororor" + error.localizedMessage + "--- " + error.message)
                }))

    }

    // Fetches humidity, pressure, fan and mode state. Unlike requestDeviceAction, it never shows
    // tvSync itself and writes to it only on failure.
    private fun requestAcDeviceInfo(deviceId: Int){
        subscriptions.add(Constants.appApiManager.requestAcDeviceInfo(readUserFromDb()?.access_token!!, deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess info")

                    activity?.runOnUiThread {
                        // it!! throws on the UI thread if the reply holds no data.
                        setUiFromAcDeviceData(it!!)
                    }

                }, { error ->
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_while_setting_data)
                    }
                    Log.d("errorrrrrrr", "errrororororor" + error.localizedMessage + "--- " + error.message)
                }))
    }

    // The pressure view has no field, so it is found through view!!. If neither heat_state nor
    // cool_state is 1, the mode and sliders are left as they are. temperature!! throws when a mode
    // is set but no temperature is given.
    fun setUiFromAcDeviceData(acDeviceData : MhtAcDeviceInfo){

        tvHumidity!!.text = "${acDeviceData.humidity}\nHumidity"
        view!!.findViewById<TextView>(R.id.tvPessure)!!.text = "${acDeviceData.pressure}\nPressure"
        // The listener is off while the switch shows the loaded state, so no fan action (300 or
        // 301) is sent back.
        sFan!!.setOnCheckedChangeListener(null)
        sFan!!.isChecked = acDeviceData.fan_state == 1
        sFan!!.setOnCheckedChangeListener(this)
        tvTemp!!.text = "Current temp " + acDeviceData.temperature
        if (acDeviceData.heat_state == 1){
            setHeatButtons()
            // Changing progress here calls onProgressChanged, which keeps the "Current temp" text.
            seekBarHeating!!.progress = acDeviceData.temperature!!
            seekBarCooling!!.progress = 0
        } else if (acDeviceData.cool_state == 1){
            setCoolButtons()
            seekBarHeating!!.progress = 0
            seekBarCooling!!.progress = acDeviceData.temperature!!
        }
    }

    // Called through ActionInterface after a delete and leaves the screen by acting as a back
    // press.
    override fun deviceDeleted(){
        activity!!.onBackPressed()
    }

    // Sends 300 when the fan switch turns on and 301 when it turns off. Only user changes get
    // here, because setUiFromAcDeviceData detaches this listener while it sets the switch.
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        if (buttonView == sFan){
            if (isChecked){
                var action  = MhtDeviceAction()
                action.actionId = 300
                requestDeviceAction(deviceId, action)
            }  else {
                var action  = MhtDeviceAction()
                action.actionId = 301
                requestDeviceAction(deviceId, action)
            }
        }
    }


}
