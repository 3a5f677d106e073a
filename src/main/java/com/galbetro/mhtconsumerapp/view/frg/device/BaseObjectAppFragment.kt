/*
 * Backs a detail screen for a single device or CPU record, where the user can view, rename or
 * delete it and keep it in sync with the server. A subclass sets layoutId, and onCreate reads the
 * record id from the arguments. The deviceAction flag, passed into each request method, picks the
 * device endpoints when true and the CPU endpoints when false. Every server call subscribes on the
 * io scheduler and applies its result through activity?.runOnUiThread, with tvSync showing
 * progress or an error. A successful update or delete then calls requestAllUserCpus, which
 * refreshes the stored CPU list and, after a delete, tells the host through actionInterface.
 */
package com.galbetro.mhtconsumerapp.view.frg.device

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtCreateDeviceData
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.data.MhtUpdateDevice
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.device.AddNewDeviceActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import io.realm.Realm

import pl.droidsonroids.gif.GifTextView

import rx.schedulers.Schedulers

open class BaseObjectAppFragment : BaseAppFragment(), View.OnClickListener{
    /**
     * Layout inflated in onCreateView; a subclass must set it to a real layout resource before the
     * view is created, because the default 0 names no layout.
     */
    var layoutId = 0
    /**
     * Assigned only in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myView: View
    /**
     * Read from the "DEVICE_ID" argument in onCreate; Bundle.getInt gives 0 when the key is
     * missing.
     */
    var deviceId = 0
    var deviceType = 0
    var deviceAction: Boolean? = false
    /**
     * Replaced by the response of a device fetch; requestUpdateDevice copies serial_number,
     * when_bought and where_bought from it, and its !! on the last two throws if they are still
     * null when Save is pressed.
     */
    var mhtDeviceData = MhtDeviceData()
    /**
     * Replaced by the response of a CPU fetch in requestGetSingleDevice.
     */
    var mhtCpuData = MhtCpuData()
    /**
     * The view fields below are looked up in onCreateView and stay null when the layout lacks that
     * id; the callbacks that dereference tvSync or btnSave with !! need those views to be present.
     */
    protected var etDeviceName: EditText? = null
    protected var tvErrorOrWarningMessage: TextView? = null
    protected var btnSave: Button? = null
    protected var btnEdit: Button? = null
    protected var btnDelete: Button? = null
    protected var gif: GifTextView? = null
    protected var tvSync: TextView? = null

    /**
     * Lets the host react once a delete has finished and the list refresh has succeeded.
     */
    interface ActionInterface {
        fun deviceDeleted()
    }
    /**
     * Dereferenced with !! when a delete completes, so it must be set before the user can delete.
     */
    var actionInterface: ActionInterface? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myView = inflater!!.inflate(layoutId, container, false)
        etDeviceName = myView.findViewById(R.id.etDeviceName)
        tvErrorOrWarningMessage = myView.findViewById(R.id.tvErrorOrWarningMessage)
        btnSave = myView.findViewById(R.id.btnSave)
        btnEdit = myView.findViewById(R.id.btnEdit)
        btnDelete = myView.findViewById(R.id.btnDelete)
        gif = myView.findViewById(R.id.gif)
        tvSync = myView.findViewById(R.id.tvSync)
        // The screen starts read-only: the name cannot be edited and Save stays hidden until
        // onBtnEditClick.
        etDeviceName?.isEnabled = false
        btnSave?.setVisibility(View.GONE)

        // All three buttons report to this fragment's onClick.
        btnSave?.setOnClickListener(this)
        btnEdit?.setOnClickListener(this)
        btnDelete?.setOnClickListener(this)
        return myView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! requires the fragment to be created with a Bundle; without one, onCreate
        // throws.
        deviceId = arguments!!.getInt("DEVICE_ID")
        deviceType = arguments!!.getInt("DEVICE_TYPE")
    }

    /**
     * Re-enables all three buttons, which onBtnEditClick had partly disabled. The token comes from
     * the stored login, and !! throws when there is none. Save is hidden again only after the
     * server accepts the change.
     */
    fun onBtnSaveClick(deviceId: Int, deviceAction: Boolean) {
        Log.d("stt", "call save api")
        btnDelete?.isEnabled = true
        btnEdit?.isEnabled = true
        btnSave?.isEnabled = true
        val accessToken = readUserFromDb()?.access_token
        requestUpdateDevice(accessToken!!, deviceId, deviceAction)
    }

    /**
     * Enters edit mode, where Save is the only active button.
     */
    fun onBtnEditClick() {
        Log.d("stt", "call api")
        btnSave?.setVisibility(View.VISIBLE)
        etDeviceName?.isEnabled = true
        btnDelete?.isEnabled = false
        btnEdit?.isEnabled = false
        btnSave?.isEnabled = true
        etDeviceName!!.isFocusableInTouchMode = true
        etDeviceName!!.requestFocus()
        // Puts the cursor after the existing text; for a name of 7 characters the selection
        // becomes 7.
        etDeviceName!!.setSelection(etDeviceName!!.text.length)
        // Runs after requestFocus so the soft keyboard attaches to the focused name field.
        showKeyboard()
    }

    /**
     * Asks for confirmation first, and only OK sends a delete. activity!! requires the fragment to
     * be attached when this is called.
     */
    fun onBtnDeleteClick(deviceId: Int, deviceAction: Boolean) {
        Log.d("stt", "call delete api")
        btnDelete?.isEnabled = true
        btnEdit?.isEnabled = true
        btnSave?.isEnabled = true

        val adb = AlertDialog.Builder(activity!!)
        adb.setTitle(R.string.delete)
        adb.setMessage(R.string.are_you_sure)
        adb.setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The token is read when OK is pressed, not when the dialog opens.
                val accessToken = readUserFromDb()?.access_token
                requestDeleteDevice(accessToken!!, deviceId, deviceAction)
            }
        } )
        adb.setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        } )
        adb.show()
    }

    /**
     * Shows the sync label, then calls the device or CPU delete endpoint depending on
     * deviceAction. On success it refreshes the list with isDeleting true, which is what notifies
     * actionInterface. On failure the label stays visible with the error text.
     */
    private fun requestDeleteDevice(accessToken: String, deviceId: Int, deviceAction: Boolean) {
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.text = getString(R.string.sync_with_server)
        if(deviceAction) {
            Constants.appApiManager.requestDeleteDevice(accessToken,deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess delete")
                    // subscribeOn(io) also runs the callbacks on the io thread, so all view work
                    // goes through runOnUiThread. It is skipped if the fragment was detached
                    // before the response arrived.
                    activity?.runOnUiThread {
                        tvSync!!.visibility = View.GONE
                        // Passing true makes the refresh finish by calling
                        // actionInterface.deviceDeleted().
                        requestAllUserCpus(accessToken, true)
                        UserTrackingService.trackDeviceDelete(deviceId)
                    }

                },{
                    error ->
                    Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_syncing_data)
                    }

                } )
        }
        else {
            Constants.appApiManager.requestDeleteCpu(accessToken,deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess delete")
                    activity?.runOnUiThread {
                        tvSync!!.visibility = View.GONE
                        requestAllUserCpus(accessToken, true)
                        UserTrackingService.trackCpuDelete(deviceId)
                    }
                },{
                    error ->
                    Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_syncing_data)
                    }

                } )
        }
    }

    /**
     * Sends the edited name to the server. The device body also carries the serial number and
     * purchase fields taken from mhtDeviceData, while the CPU body holds only the name. On success
     * the screen returns to read-only and the list is refreshed without closing.
     */
    private fun requestUpdateDevice(accessToken: String, deviceId: Int, deviceAction: Boolean) {
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.text = getString(R.string.sync_with_server)
        // Hides the keyboard before the request, since editing is over once Save is pressed.
        hideKeyboard()
        if(deviceAction) {
            val deviceDataPlaceHolder = MhtCreateDeviceData()
            deviceDataPlaceHolder.name = etDeviceName?.text.toString()
            deviceDataPlaceHolder.serial_number = mhtDeviceData.serial_number
            deviceDataPlaceHolder.when_bought = mhtDeviceData.when_bought!!
            deviceDataPlaceHolder.where_bought = mhtDeviceData.where_bought!!

            Constants.appApiManager.requestUpdateDevice(accessToken,deviceId, deviceDataPlaceHolder)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess update")
                    activity?.runOnUiThread {
                        tvSync!!.visibility = View.GONE
                        btnSave!!.visibility = View.GONE
                        etDeviceName?.isEnabled = false
                        UserTrackingService.trackDeviceUpdate(deviceDataPlaceHolder.name)
                        requestAllUserCpus(accessToken, false)
                    }

                },{
                    error ->
                    Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_syncing_data)
                    }

                } )
        }
        else {
            val deviceDataPlaceHolder = MhtUpdateDevice()
            deviceDataPlaceHolder.name = etDeviceName?.text.toString()
            Constants.appApiManager.requestUpdateCpu(accessToken,deviceId, deviceDataPlaceHolder)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.d("sucess", "sucess update")
                    activity?.runOnUiThread {
                        tvSync!!.visibility = View.GONE
                        btnSave!!.visibility = View.GONE
                        etDeviceName?.isEnabled = false
                        requestAllUserCpus(accessToken, false)
                        UserTrackingService.trackCpuUpdate(deviceDataPlaceHolder.name!!)
                    }
                },{
                    error ->
                    Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                    activity?.runOnUiThread {
                        tvSync!!.text = getString(R.string.error_syncing_data)
                    }
                } )
        }
    }

    /**
     * Takes the sync label as a parameter, so the caller chooses which view shows progress for
     * this fetch.
     */
    protected fun requestGetSingleDevice(
        accessToken: String,
        deviceId: Int,
        deviceAction: Boolean,
        tvSync: TextView
    ){
        tvSync.visibility = View.VISIBLE
        tvSync.text = getString(R.string.sync_with_server)
        // For a device, the response fills the name field and replaces mhtDeviceData. When the
        // device is not registered, AddNewDeviceActivity is started with the token, serial and id,
        // and the error banner and tracking still run afterwards.
        if(deviceAction) {
            Constants.appApiManager.requestSingleDevice(accessToken,deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    device ->
                    activity?.runOnUiThread {
                        Log.d("sucess", "sucess get device")
                        etDeviceName?.setText(device?.name)
                        mhtDeviceData = device
                        tvSync.visibility = View.GONE
                        if (!mhtDeviceData.is_registered){
                            val intent = Intent(context, AddNewDeviceActivity::class.java)
                            val response = readUserFromDb()
                            // readUserFromDb()!! throws if no login is stored at that moment.
                            intent.putExtra("AUTH", response!!.access_token)
                            intent.putExtra(Constants.SERIAL, mhtDeviceData.serial_number)
                            intent.putExtra("DEVICE_ID", mhtDeviceData.id)
                            startActivity(intent)
                        }
                        errorMessageHandlingForDevice(device)
                        UserTrackingService.trackDevices(device)
                    }
                },{
                    error ->
                    activity?.runOnUiThread {
                        Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                        tvSync.text = getString(R.string.error_syncing_data)
                    }

                } )
        }
        else {
            // The CPU branch only fills the name, stores mhtCpuData and updates the banner; it has
            // no registration check or tracking.
            Constants.appApiManager.requestSingleCpu(accessToken,deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    cpuData ->
                    Log.d("sucess", "sucess get cpu")
                    activity?.runOnUiThread {
                        etDeviceName?.setText(cpuData?.name)
                        mhtCpuData = cpuData
                        tvSync.visibility = View.GONE
                        errorMessageHandlingForCpu(cpuData)
                    }
                },{
                    error ->
                    activity?.runOnUiThread {
                        Log.d("errorrrrrrr", "errrororororor"+error.localizedMessage+"--- "+ error.message)
                        tvSync.text = getString(R.string.error_syncing_data)
                    }

                } )
        }
    }

    /**
     * Shows only the last entry of errors. Its type is matched case-insensitively: "ERROR" turns
     * the banner red, and "warning" turns it orange. Any other type keeps the banner visible with
     * its previous background. A null or empty list hides the banner.
     */
    internal fun errorMessageHandlingForDevice(mhtDeviceData: MhtDeviceData) {
        if(mhtDeviceData.errors!=null && mhtDeviceData.errors!!.isNotEmpty()){
            tvErrorOrWarningMessage?.setText(mhtDeviceData.errors!!.last().message)
            tvErrorOrWarningMessage?.visibility = View.VISIBLE
            if (mhtDeviceData.errors!!.last().type.equals("Error",true)){
                tvErrorOrWarningMessage?.setBackgroundResource(R.drawable.shape_status_red)
            }else if (mhtDeviceData.errors!!.last().type.equals("Warning",true)){
                tvErrorOrWarningMessage?.setBackgroundResource(R.drawable.shape_status_orange)
            }
        } else {
            tvErrorOrWarningMessage?.visibility = View.GONE
        }
    }

    /**
     * Fetches every CPU of the user and stores the items via saveCpusToDb, which may receive null
     * when the response has no items. It runs after device changes as well as CPU changes. If this
     * fetch fails after a delete, deviceDeleted is never called and the label shows the error
     * text.
     */
    open fun requestAllUserCpus(accessToken: String, isDeleting: Boolean) {
        tvSync!!.visibility = View.VISIBLE
        tvSync!!.text = getString(R.string.sync_with_server)
        Constants.appApiManager.requestCustomerCpus(accessToken)
            .subscribeOn(Schedulers.io())
            .subscribe({
                cpuListData ->
                activity?.runOnUiThread {
                    saveCpusToDb(cpuListData?.items)
                    tvSync!!.visibility = View.GONE
                    if(isDeleting){
                        Log.d("BaseObjectAppFragment", "closing...")
                        actionInterface!!.deviceDeleted()
                    }
                }
            },{
                error ->
                activity?.runOnUiThread {
                    Log.d("CpusFrg error", "${error.localizedMessage}--- ${error.message}")
                    tvSync!!.text = getString(R.string.error_syncing_data)
                }
            })
    }

    /**
     * Same rule as errorMessageHandlingForDevice, applied to a CPU record.
     */
    internal fun errorMessageHandlingForCpu(mhtCpuData: MhtCpuData) {
        if(mhtCpuData.errors!=null && mhtCpuData.errors!!.isNotEmpty()){
            tvErrorOrWarningMessage?.setText(mhtCpuData.errors!!.last().message)
            tvErrorOrWarningMessage?.visibility = View.VISIBLE
            if (mhtCpuData.errors!!.last().type.equals("Error",true)){
                tvErrorOrWarningMessage?.setBackgroundResource(R.drawable.shape_status_red)
            }else if (mhtCpuData.errors!!.last().type.equals("Warning",true)){
                tvErrorOrWarningMessage?.setBackgroundResource(R.drawable.shape_status_orange)
            }
        } else {
            tvErrorOrWarningMessage?.visibility = View.GONE
        }

    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }

    /**
     * Uses the window token of the fragment's root view; view!! throws if the view has not been
     * created or has been destroyed.
     */
    open fun hideKeyboard() {
        val inputMethodManager = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
    }

    /**
     * Asks for the keyboard with flag 0 for etDeviceName, which onBtnEditClick has just focused.
     */
    fun showKeyboard() {
        val inputMethodManager = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(etDeviceName, 0)
    }

    /**
     * Returns the first stored login, or null when none exists. Each call opens the default Realm,
     * reads inside a transaction and closes the instance again.
     */
    override fun readUserFromDb() : UserLoginDataResponse? {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val login = realm.where(UserLoginDataResponse::class.java).findFirst()
        // The copy is needed because a managed object read from this Realm can no longer be used
        // after realm.close() below.
        val copyLogin: UserLoginDataResponse? = if (login != null) realm.copyFromRealm(login) else null // detach from Realm (make standalone)
        Log.d("main", "Read Success")
        realm.commitTransaction()
        realm.close()
        return copyLogin
    }
}
