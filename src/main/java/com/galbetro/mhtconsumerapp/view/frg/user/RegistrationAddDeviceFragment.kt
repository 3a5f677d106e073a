/*
 * Collects a device's name, serial number, purchase date and purchase place as registration step
 * 3, copies them into the hosting RegisterActivity's registration data and submits the whole
 * registration. Clicks on the submit button and on the date field both reach onClick. The date
 * field opens a picker whose listener stores the choice in myCalendar and rewrites the field
 * through updateLabel. The button stays disabled from the click until validation fails or the
 * request's success or error callback runs.
 */
package com.galbetro.mhtconsumerapp.view.frg.user

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCreateDeviceData
import com.galbetro.mhtconsumerapp.data.UserRegisterData
import com.galbetro.mhtconsumerapp.data.UserRegisterDataResponse
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

import rx.schedulers.Schedulers

class RegistrationAddDeviceFragment : BaseAppFragment(), View.OnClickListener {



    internal var btnAddNewDevice: Button? = null

    private var etDeviceName: EditText? = null
    private var etDeviceSerialNumber: EditText? = null
    private var etDeviceBuyDate: EditText? = null
    private var etDeviceBuyingLocation: EditText? = null

    /**
     * Holds the last picked date and seeds the picker's initial year, month and day; it starts at
     * the current time.
     */
    var myCalendar = Calendar.getInstance()
    var auth: String? = null
    /**
     * Picker months are zero based like Calendar.MONTH, so they are stored unchanged; picking 5
     * March 2020 gives monthOfYear 2 and the label 2020/03/05.
     */
    val date = DatePickerDialog.OnDateSetListener{ view, year, monthOfYear, dayOfMonth ->
        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, monthOfYear)
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateLabel()
    }



    /**
     * Built on first use, which is the first submit that passes validation.
     */
    private val appApiCallManager: AppApiCallManager by lazy {
        AppApiCallManager()
    }



    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The null assertion throws if no inflater is passed.
        val view = inflater!!.inflate(R.layout.activity_add_new_device, container, false)

        etDeviceName = view.findViewById(R.id.etDeviceName)
        etDeviceSerialNumber = view.findViewById(R.id.etDeviceSerialNumber)
        etDeviceBuyDate = view.findViewById(R.id.etDeviceBuyDate)
        etDeviceBuyingLocation = view.findViewById(R.id.etDeviceBuyingLocation)
        btnAddNewDevice = view.findViewById(R.id.btnAddNewDevice)

        // The fragment handles both clicks itself; onClick tells them apart by comparing the
        // clicked view.
        btnAddNewDevice?.setOnClickListener(this)
        etDeviceBuyDate?.setOnClickListener(this)

        return view
    }

    override fun onClick(v: View?) {
        if (v == btnAddNewDevice) {
            Toast.makeText(context, "Please wait!", Toast.LENGTH_SHORT).show()
            // Disabling before validation blocks a second submit while a request is in flight;
            // each later path turns it back on.
            btnAddNewDevice!!.isEnabled = false

            var mhtCreateDevice = MhtCreateDeviceData()
            mhtCreateDevice.name = etDeviceName!!.text.toString()
            mhtCreateDevice.serial_number = etDeviceSerialNumber!!.text.toString()
            mhtCreateDevice.when_bought = etDeviceBuyDate!!.text.toString() //yyyy/MM/dd
            mhtCreateDevice.where_bought = etDeviceBuyingLocation!!.text.toString()

            var prop = JSONObject()
            prop.put("Screen", "RegistrationAddDevice")
            // The tracking event is sent before validation, so rejected entries are reported too.
            prop.put("Step", 3)
            prop.put("DeviceName", mhtCreateDevice.name)
            prop.put("SerialNumber", mhtCreateDevice.serial_number)
            prop.put("WhenBought", mhtCreateDevice.when_bought)
            prop.put("WhereBought", mhtCreateDevice.where_bought)
            UserTrackingService.trackRegistrationProgress(prop)

            // Name and serial need at least 4 characters, so "abc" shows "Incorrect data" while
            // "abcd" passes; date and place only need to be non-empty, so any typed date text is
            // accepted.
            if (mhtCreateDevice.name.length > 3 && mhtCreateDevice.serial_number.length > 3 && !mhtCreateDevice.when_bought.isNullOrEmpty() && !mhtCreateDevice.where_bought.isNullOrEmpty()) {


                // The cast throws if another activity type hosts this fragment. The device fields
                // are written into the activity's shared object, so the request also carries
                // whatever that object already holds.
                val activity = activity as RegisterActivity
                val userProfileRegisterData = activity.userProfileRegisterData


                userProfileRegisterData.name = mhtCreateDevice.name
                userProfileRegisterData.serial_number = mhtCreateDevice.serial_number
                userProfileRegisterData.when_bought = mhtCreateDevice.when_bought
                userProfileRegisterData.where_bought = mhtCreateDevice.where_bought

                requestRegistration(userProfileRegisterData)

            } else {
                btnAddNewDevice!!.isEnabled = true
                Toast.makeText(context, "Incorrect data", Toast.LENGTH_SHORT).show()
            }
        }

        if(v == etDeviceBuyDate){
            DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH) ).show()
        }
    }


    private fun requestRegistration(userRegisterData: UserRegisterData) {
        Log.d("main", "Trying to login, user: ${userRegisterData.email} ${userRegisterData.first_name}" )

        // The request runs on the IO scheduler. Both callbacks hop back to the UI thread because
        // they touch views and the activity; a reply that finds the screen gone is dropped.
        appApiCallManager
                .requestRegistration(userRegisterData)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    userRegisterResponse ->
                    activity?.runOnUiThread {
                        btnAddNewDevice!!.isEnabled = true
                        handleResponse(userRegisterResponse)
                    }
                }, {
                    e ->
                    activity?.runOnUiThread {
                        btnAddNewDevice!!.isEnabled = true
                        handleRegistrationError(e)
                    }
                })
    }

    /**
     * On success the host activity is finished, which closes the registration screen.
     */
    internal fun handleResponse(userRegisterResponse: UserRegisterDataResponse) {
        if (userRegisterResponse != null) {
            Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show()
            activity.finish()
        } else {
            Snackbar.make(btnAddNewDevice!!, getString(R.string.oops_something_went_wrong), Snackbar.LENGTH_LONG).show()
        }
    }

    internal fun handleRegistrationError(e: Throwable?) {
        var prop = JSONObject()
        prop.put("Screen", "RegistrationAddDevice")
        prop.put("Step", 3)
        // The throwable is asserted non-null; its localized message is both tracked and shown in a
        // long snackbar anchored to the button.
        prop.put("RegistrationError", e!!.localizedMessage)
        prop.put("RegistrationErrorCause", e.cause)
        prop.put("RegistrationErrorMessage", e.message)
        UserTrackingService.trackRegistrationProgress(prop)
        Snackbar.make(btnAddNewDevice, e.localizedMessage, Snackbar.LENGTH_LONG).show()
    }

    private fun updateLabel() {
        // Matches the yyyy/MM/dd form the submit reads from this field; Locale.US fixes the digits
        // and separators regardless of the device locale.
        val myFormat = "yyyy/MM/dd"
        val sdf = SimpleDateFormat(myFormat, Locale.US)

        etDeviceBuyDate!!.setText(sdf.format(myCalendar.time))
    }
}
