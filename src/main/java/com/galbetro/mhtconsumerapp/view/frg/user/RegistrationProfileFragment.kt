/*
 * Step two of user registration: a form for name, phone, address, an availability time window and
 * card details. onCreateView binds the fields and reads the host RegisterActivity. If that account
 * is already completed, it prefills the form from the server and labels the button "finish";
 * otherwise it labels it "continue". onClick checks the required fields and copies every value
 * into the activity. A completed account then sends an update whose response closes the activity,
 * and any other account moves on to the add-device fragment. Network work subscribes on the io
 * scheduler, and results are applied on the UI thread through the activity.
 */
package com.galbetro.mhtconsumerapp.view.frg.user

import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserRegisterData
import com.galbetro.mhtconsumerapp.data.UserRegisterDataResponse
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import java.util.Calendar

import org.json.JSONObject

import rx.schedulers.Schedulers

/**
 * A single onClick handles the button and both time fields, telling them apart by view identity.
 */
class RegistrationProfileFragment : BaseAppFragment(), View.OnClickListener {
    /**
     * Every view field stays null until onCreateView runs, and the later `!!` uses depend on that
     * having happened.
     */
    private var btnFinish: Button? = null
    private var etRegisterFirstName: EditText? = null
    private var etRegisterLastName: EditText? = null
    private var etRegisterPhoneNumber: EditText? = null
    private var etRegisterAddress: EditText? = null
    private var etRegisterZip: EditText? = null
    private var etRegisterCity: EditText? = null
    private var etCountry: EditText? = null
    private var etRegisterStartTime: EditText? = null
    private var etRegisterEndTime: EditText? = null
    private var etCardNumber: EditText? = null
    private var etExpiredDate: EditText? = null
    private var etCvv: EditText? = null
    /**
     * The host activity holds the shared state: isAccountCompleted, auth and the collected
     * userProfileRegisterData.
     */
    var act: RegisterActivity? = null

    /**
     * Lazy, so the manager is built on first use, in either getProfile or updateProfile.
     */
    private val appApiCallManager by lazy {
        AppApiCallManager()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_registration_profile, container, false)

        btnFinish = view.findViewById(R.id.btnFinish)
        etRegisterFirstName = view.findViewById(R.id.etRegisterFirstName)
        etRegisterLastName = view.findViewById(R.id.etRegisterLastName)
        etRegisterPhoneNumber = view.findViewById(R.id.etRegisterPhoneNumber)
        etRegisterAddress = view.findViewById(R.id.etRegisterAddress)
        etRegisterZip = view.findViewById(R.id.etRegisterZip)
        etRegisterCity = view.findViewById(R.id.etRegisterCity)
        etCountry = view.findViewById(R.id.etCountry)
        etRegisterStartTime = view.findViewById(R.id.etRegisterStartTime)
        etRegisterEndTime = view.findViewById(R.id.etRegisterEndTime)
        etCardNumber = view.findViewById(R.id.etCardNumber)
        etExpiredDate = view.findViewById(R.id.etExpiredDate)
        etCvv = view.findViewById(R.id.etCvv)
        btnFinish?.setOnClickListener(this)
        etRegisterStartTime?.setOnClickListener(this)
        etRegisterEndTime?.setOnClickListener(this)

        // The cast throws ClassCastException under any other activity type, so this fragment only
        // works inside RegisterActivity.
        this.act = this.activity as RegisterActivity
        // Time fields are filled through a picker, so keep the soft keyboard away
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setShowSoftInputOnFocus only exists from API 21, which is why this sits behind the
            // version check.
            etRegisterStartTime?.setShowSoftInputOnFocus(false)
            etRegisterEndTime?.setShowSoftInputOnFocus(false)

        } else {
            etRegisterStartTime?.setTextIsSelectable(true)
            etRegisterEndTime?.setTextIsSelectable(true)
        }

        // auth is force-unwrapped, so a completed account must arrive with a non-null token or
        // this throws.
        if(act!!.isAccountCompleted){
            val auth = act!!.auth!!
            getProfile(auth)
            btnFinish!!.text = getString(R.string.finish)
        }else{
            btnFinish!!.text = getString(R.string.str_continue)
        }

        // Sent on every view creation, so returning to this screen logs step 2 again.
        val prop = JSONObject()
        prop.put("Screen", "RegistrationProfile")
        prop.put("Step", 2)
        UserTrackingService.trackRegistrationProgress(prop)
        return view
    }

    override fun onClick(v: View?) {
        if (v == btnFinish) {
            val rFirstName = etRegisterFirstName?.text.toString().trim()
            val rLastName = etRegisterLastName?.text.toString().trim()
            val rPhoneNumber = etRegisterPhoneNumber?.text.toString().trim()
            val rAddress = etRegisterAddress?.text.toString().trim()
            val rZip = etRegisterZip?.text.toString().trim()
            val rCity = etRegisterCity?.text.toString().trim()
            val rCountry = etCountry?.text.toString().trim()
            val rStartTime = etRegisterStartTime?.text.toString().trim()
            val rEndTime = etRegisterEndTime?.text.toString().trim()
            val rCardNumber = etCardNumber?.text.toString().trim()
            val rExpDate = etExpiredDate?.text.toString().trim()
            val rCvv = etCvv?.text.toString().trim()

            // Only these seven fields are required; the times, card number, expiry and CVV may be
            // empty. For example, a form with a blank CVV still passes.
            if (rFirstName.isNotEmpty() && rLastName.isNotEmpty() && rPhoneNumber.isNotEmpty() && rAddress.isNotEmpty()
                && rZip.isNotEmpty() && rCity.isNotEmpty() && rCountry.isNotEmpty()
            ) {
                // The tracked properties include the personal fields and times, but no card
                // values.
                val prop = JSONObject()
                prop.put("Screen", "RegistrationProfile")
                prop.put("Step", 2)
                prop.put("FirstName", rFirstName)
                prop.put("LastName", rLastName)
                prop.put("PhoneNumber", rPhoneNumber)
                prop.put("Address", rAddress)
                prop.put("Zip", rZip)
                prop.put("City", rCity)
                prop.put("Country", rCountry)
                prop.put("rStartTime", rStartTime)
                prop.put("rEndTime", rEndTime)
                UserTrackingService.trackRegistrationProgress(prop)
                // Address comes before phone and zip comes after country here, so any edit must
                // keep these positions matched to the activity method's parameter order.
                act?.updateUserProfileRegisterData(
                    rFirstName,
                    rLastName,
                    rAddress,
                    rPhoneNumber,
                    rCity,
                    rCountry,
                    rZip,
                    rStartTime,
                    rEndTime, rCardNumber, rExpDate, rCvv
                )
                SingletonHelper.hideKeyboard(btnFinish!!)
                // The profile is sent from the activity's userProfileRegisterData, which the call
                // above has just filled, not from the locals.
                if(act!!.isAccountCompleted){
                    val userProfileRegisterData = act!!.userProfileRegisterData
                    val auth = act!!.auth!!
                    updateProfile(userProfileRegisterData, auth)
                }else {
                    addDeviceFrg()
                }
            } else {
                // Any required field that is blank after trimming lands here; a field holding only
                // spaces counts as empty.
                Toast.makeText(context, "Data is not correct", Toast.LENGTH_SHORT).show()
            }
        }
        // These are separate ifs, but a view can equal only one of the three, so at most one
        // branch runs.
        if (v == etRegisterStartTime) {
            showTimeDialog(etRegisterStartTime!!)
        }
        if (v == etRegisterEndTime) {
            showTimeDialog(etRegisterEndTime!!)
        }

    }

    /**
     * Swaps in the next step through the activity's changeFrg; the entered data travels in the
     * activity, not in the new fragment.
     */
    private fun addDeviceFrg() {
        val fragment = RegistrationAddDeviceFragment()
        (activity as RegisterActivity).changeFrg(fragment)
    }

    /**
     * The picker opens at the current time in 12-hour mode, but the text is always written as
     * two-digit 24-hour time; for example, 9:05 PM becomes "21:05".
     */
    private fun showTimeDialog(editText: EditText) {
        val currentTime = Calendar.getInstance()
        val hour = currentTime.get(Calendar.HOUR_OF_DAY)
        val minute = currentTime.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            editText.setText(String.format("%02d:%02d", selectedHour, selectedMinute))
        }, hour, minute, false)
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
    }

    /**
     * The subscription goes into the base class's subscriptions. Both callbacks use
     * activity?.runOnUiThread, so nothing runs if the fragment has been detached.
     */
    private fun updateProfile(userRegisterData: UserRegisterData, auth: String) {
        subscriptions.add(appApiCallManager.requestUpdateProfile(userRegisterData, auth).subscribeOn(Schedulers.io())
            .subscribe(
                { userRegisterResponse ->
                    activity?.runOnUiThread {

                        handleResponse(userRegisterResponse)
                    }
                },
                { e ->
                    activity?.runOnUiThread {
                        // The failure is tracked with its message before the Snackbar is shown.
                        val prop = JSONObject()
                        prop.put("Screen", "RegistrationProfile")
                        prop.put("Step", 2)
                        prop.put("RegistrationError", e.localizedMessage)
                        UserTrackingService.trackRegistrationProgress(prop)
                        handleProfileError(e)
                    }
                }))

    }

    /**
     * Unlike updateProfile, this subscription is not stored in subscriptions; the handlers do
     * their own hop to the UI thread.
     */
    private fun getProfile(auth: String) {


        appApiCallManager.requestProfile(auth).subscribeOn(Schedulers.io())
            .subscribe(
                { userRegisterData ->
                    handleGetResponse(userRegisterData)
                },
                { e -> handleProfileError(e) })
    }

    /**
     * Overwrites every field, card data included. A null userRegisterData throws at the first `!!`
     * inside the UI-thread block.
     */
    private fun handleGetResponse(userRegisterData: UserRegisterData?) {
        if(null!=act) {
            act?.runOnUiThread {
                etRegisterFirstName!!.setText(userRegisterData!!.first_name)
                etRegisterLastName!!.setText(userRegisterData.last_name)
                etRegisterPhoneNumber!!.setText(userRegisterData.telephone)
                etRegisterAddress!!.setText(userRegisterData.address)
                etRegisterCity!!.setText(userRegisterData.city)
                etCountry!!.setText(userRegisterData.country)
                etRegisterZip!!.setText(userRegisterData.zip)
                etRegisterStartTime!!.setText(userRegisterData.start_time)
                etRegisterEndTime!!.setText(userRegisterData.end_time)
                etCardNumber!!.setText(userRegisterData.credit_card_number)
                etExpiredDate!!.setText(userRegisterData.expire)
                etCvv!!.setText(userRegisterData.cvv)
            }
        }
    }

    /**
     * Shows the exception's message, or an empty Snackbar when the exception carries none.
     */
    internal fun handleProfileError(e: Throwable) {
        act!!.runOnUiThread {
            Snackbar.make(btnFinish!!, e.message ?: "", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Any non-null response counts as success and ends registration by finishing the host
     * activity.
     */
    internal fun handleResponse(userRegisterResponse: UserRegisterDataResponse) {
        if (userRegisterResponse != null) {
            act!!.finish()
        } else {
            act!!.runOnUiThread {
                Snackbar.make(
                    btnFinish!!,
                    getString(R.string.oops_something_went_wrong),
                    Snackbar.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
