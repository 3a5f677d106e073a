/*
 * Collects a device's name, serial, purchase date and place, then creates a new device or updates
 * an existing one through the app API manager. onCreate reads the token, serial and device id from
 * the launching intent and picks the mode. onClick validates the form when the button is tapped
 * and opens a date picker when the date field is tapped. The picker writes into myCalendar and
 * then into the date field. Both requests subscribe on the IO scheduler and move back to the UI
 * thread to show a toast and close the screen.
 */
package com.galbetro.mhtconsumerapp.view.act.device

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCreateDeviceData
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import rx.schedulers.Schedulers

class AddNewDeviceActivity: BaseAppActivity(), View.OnClickListener {

	/**
	 * Serial from the intent; when it is null or blank the screen stays in add mode.
	 */
	var serial: String? = null
	var auth: String? = null
        /**
         * Getter is renamed on the JVM to getMhtDeviceId so it does not clash with another
         * getDeviceId signature on the class.
         */
        @get:JvmName("getMhtDeviceId")
        var deviceId : Int? = null
	private var btnAddNewDevice: Button? = null
	private var etDeviceName: EditText? = null
	private var etDeviceSerialNumber: EditText? = null
	private var etDeviceBuyDate: EditText? = null
	private var etDeviceBuyingLocation: EditText? = null
        /**
         * Set once in onCreate and read on every submit to choose between addNewDevice and
         * requestUpdateDevice.
         */
        var isUpdate : Boolean = false
	/**
	 * Starts at the current time, so the first picker opens on today; each chosen date is kept
	 * here, so reopening the picker shows the last pick.
	 */
	var myCalendar = Calendar.getInstance()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_add_new_device)
		auth = intent.extras.getString("AUTH")
		serial = intent.extras.getString(Constants.SERIAL)
                // getInt gives 0 when the extra is absent, so deviceId is non-null from here on
                // and the deviceId!! on the update path holds.
                deviceId = intent.extras.getInt("DEVICE_ID")
		etDeviceName = findViewById(R.id.etDeviceName)
		etDeviceSerialNumber = findViewById(R.id.etDeviceSerialNumber)
		etDeviceBuyDate = findViewById(R.id.etDeviceBuyDate)
		etDeviceBuyingLocation = findViewById(R.id.etDeviceBuyingLocation)
		btnAddNewDevice = findViewById(R.id.btnAddNewDevice)
                // A non-blank serial passed in means an existing device is being edited
                isUpdate = serial?.let {
                    if (it.isNullOrBlank()) {
                        false
                    }
                    else if (it.length > 0) {
                        etDeviceSerialNumber!!.setText(serial)
                        true
                    }
                    else
                        false
                } ?: false
		btnAddNewDevice?.setOnClickListener(this)
		etDeviceBuyDate?.setOnClickListener(this)
	}

	override fun onClick(v: View?) {
		if (v == btnAddNewDevice) {
			var mhtCreateDevice: MhtCreateDeviceData = MhtCreateDeviceData()
			mhtCreateDevice.name = etDeviceName!!.text.toString()
			mhtCreateDevice.serial_number = etDeviceSerialNumber!!.text.toString()
			mhtCreateDevice.when_bought = etDeviceBuyDate!!.text.toString()
			mhtCreateDevice.where_bought = etDeviceBuyingLocation!!.text.toString()
			// Name and serial must be non-empty, while purchase date and place may be sent empty;
			// a failed check only shows a toast and sends nothing.
			if (mhtCreateDevice.name.length > 0
					&& mhtCreateDevice.serial_number.length > 0) {
                                // Serial is sent upper-cased whatever was typed, in any device language; for
                                // example "ab12" becomes "AB12".
                                mhtCreateDevice.serial_number = mhtCreateDevice.serial_number.uppercase()
                                if (!isUpdate) addNewDevice(mhtCreateDevice)
                                else requestUpdateDevice(auth!!,deviceId!!,mhtCreateDevice)
			}
			else Toast.makeText(this, "Incorrect data", Toast.LENGTH_SHORT).show()
		}
		if (v == etDeviceBuyDate) {
			// The picker opens on the date held in myCalendar and reports the choice back through
			// date.
			DatePickerDialog(this@AddNewDeviceActivity, date,
					myCalendar.get(Calendar.YEAR),
					myCalendar.get(Calendar.MONTH),
					myCalendar.get(Calendar.DAY_OF_MONTH)).show()
		}
	}

	/**
	 * DatePickerDialog gives a zero-based month, the same base as Calendar.MONTH, so it is stored
	 * unchanged.
	 */
	val date: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
		myCalendar.set(Calendar.YEAR, year)
		myCalendar.set(Calendar.MONTH, monthOfYear)
		myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
		updateLabel()
	}

	private fun updateLabel() {
		// MM prints the month one-based, so a stored Calendar.MONTH of 0 shows as 01; Locale.US
		// keeps ASCII digits whatever the device language is.
		val myFormat = "yyyy/MM/dd"
		val sdf = SimpleDateFormat(myFormat, Locale.US)

		etDeviceBuyDate!!.setText(sdf.format(myCalendar.getTime()))
	}

	private fun addNewDevice(mhtCreateDevice: MhtCreateDeviceData) {
		// There is no observeOn after subscribeOn, so both callbacks wrap their UI work in
		// runOnUiThread; the screen only finishes after a successful add.
		Constants.appApiManager.requestForAddDevice(auth!!, mhtCreateDevice).subscribeOn(Schedulers.io())
				.subscribe({ result: Void? ->
					runOnUiThread {
						Toast.makeText(this,  "Added", Toast.LENGTH_SHORT).show()
						finish()
					} }
				) {
						error: Throwable ->
							runOnUiThread {
								// On failure the screen stays open with the typed values, so the
								// user can send again.
								Toast.makeText(this, getString(R.string.error_while_adding_device), Toast.LENGTH_SHORT).show()
								Log.d("errorrrrrrr", "errrororororor" + error?.localizedMessage + "--- " + error?.message)
					}
				}
	}



        private fun requestUpdateDevice(accessToken: String, deviceId: Int, mhtCreateDevice : MhtCreateDeviceData) {
		// The keyboard is hidden before the request starts, through the root view of the name
		// field.
		SingletonHelper.hideKeyboard(etDeviceName!!.rootView)
		Constants.appApiManager.requestUpdateDevice(accessToken, deviceId, mhtCreateDevice)
				.subscribeOn(Schedulers.io())
				.subscribe(
				{
					Log.d("sucess","sucess update")
					runOnUiThread {
                                            UserTrackingService.trackDeviceUpdate(mhtCreateDevice.name)
			                    Toast.makeText(this, "Edited. Pull down to refresh!", Toast.LENGTH_SHORT).show()
                                            finish()
					}
				},
				{ error ->
					Log.d("errorrrrrrr", "errrororororor" + error?.localizedMessage + "--- " + error?.message)
					runOnUiThread {
						Toast.makeText(this, getString(R.string.error_while_adding_device), Toast.LENGTH_SHORT).show()
					}
				}
		)
	}
}
