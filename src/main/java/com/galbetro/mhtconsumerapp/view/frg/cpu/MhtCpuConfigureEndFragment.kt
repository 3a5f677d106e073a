/*
 * Collects a tower's name, serial number, place of purchase and purchase date, then sends them to
 * the server. The request carries the stored user's access token. onCreateView finds the fields,
 * reads the tower token from the arguments and routes taps on both the button and the date field
 * to one click handler. That handler either validates and uploads, or opens a date picker that
 * fills the date field from a shared calendar. After a successful update, the next configuration
 * fragment takes over with the same tower token.
 */
package com.galbetro.mhtconsumerapp.view.frg.cpu

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtUpdateTowerRequest
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MhtCpuConfigureEndFragment: BaseAppFragment(), View.OnClickListener {

    var btnClose: Button?= null
    /**
     * Stays empty until onCreateView copies the "tower_token" argument into it, and is passed
     * unchanged to the next fragment after a successful upload.
     */
    var towerToken: String= ""
    var etRegisterTowerSerialNumber: EditText?= null
    var etRegisterTowerWhereBought: EditText?= null
    var etRegisterTowerWhenBought: EditText?= null
    var etRegisterTowerName: EditText?= null
    /**
     * Starts at the current date, so the first picker opens on today; each pick overwrites its
     * year, month and day, so later pickers reopen on the last chosen date.
     */
    var myCalendar = Calendar.getInstance()



    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater!!.inflate(R.layout.configure_end_fragment, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        btnClose = v.findViewById(R.id.btnClose)
        etRegisterTowerSerialNumber = v.findViewById(R.id.etRegisterTowerSerialNumber)
        etRegisterTowerWhereBought = v.findViewById(R.id.etRegisterTowerWhereBought)
        etRegisterTowerWhenBought = v.findViewById(R.id.etRegisterTowerWhenBought)
        etRegisterTowerName = v.findViewById(R.id.etRegisterTowerName)

        // Runs each time the view is created, so recreating the fragment records the event again.
        UserTrackingService.trackConfigurationOpen(2)


        btnClose?.setOnClickListener(this)
        etRegisterTowerWhenBought?.setOnClickListener(this)
        // On this screen the button's click runs validation and the upload instead of closing
        // anything.
        btnClose!!.text = "Continue"

        val args = arguments
        // Both assertions require the fragment to be created with arguments holding "tower_token";
        // without them view creation throws.
        towerToken = args!!.getString("tower_token")!!

        return v
    }

    override fun onClick(view: View?) {

        if (view == btnClose) {
            // A field passes as soon as it is non-empty, so a lone space is accepted. Fields are
            // checked in the order name, serial, place, date, and any empty one shows the same
            // toast.
            if(etRegisterTowerName!!.text.toString().length > 0){
                if(etRegisterTowerSerialNumber!!.text.toString().length > 0){
                    if(etRegisterTowerWhereBought!!.text.toString().length > 0){
                        if(etRegisterTowerWhenBought!!.text.toString().length > 0){
                            updateTowerOnServer()
                        } else {
                            Toast.makeText(context, "Check fields!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Check fields!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Check fields!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "Check fields!", Toast.LENGTH_SHORT).show();
            }
        }

        if (view == etRegisterTowerWhenBought) {
            // The picker starts from the shared calendar and reports the choice through the date
            // listener, not straight into the field.
            DatePickerDialog(activity, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    fun updateTowerOnServer(){

        // Needs a stored user with an access token; if either is missing, the assertion throws
        // before any request is made.
        val accessToken = readUserFromDb()?.access_token!!
        // No observeOn is applied, so both callbacks run on an IO thread, and every view or
        // fragment change inside them is posted back with runOnUiThread, unless the screen has gone.
        Constants.appApiManager.updateTowerOnServer(accessToken,
            MhtUpdateTowerRequest().also {
                it.name = etRegisterTowerName!!.text.toString()
                // The serial number is uppercased before sending, whatever the device's language, so a
                // lowercase entry is stored the same as an uppercase one.
                it.serial_number = etRegisterTowerSerialNumber!!.text.toString().uppercase()
                it.where_bought = etRegisterTowerWhereBought!!.text.toString()
                it.when_bought = etRegisterTowerWhenBought!!.text.toString()
            })
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result ->
                    // Handle success
                    activity?.runOnUiThread {
                        // Replaces this screen and forwards the same tower token, since the next
                        // step needs it as an argument too.
                        val frg= MhtCpuConfigureFragment()
                        val bundle = Bundle().also {
                            it.putString("tower_token", towerToken)
                        }
                        frg.arguments = bundle
                        (activity as BaseAppActivity).changeFrg(frg)
                    }
                }, { error ->
                    // Handle error
                    activity?.runOnUiThread {
                        // Only the error's message is logged; the dialog's button just closes it,
                        // leaving the fields as typed so the user can retry.
                        Log.d("setupTower", "Tower token: " + error.localizedMessage)
                        AlertDialog.Builder(activity)
                            .setTitle("Whoops, something went wrong")
                            .setMessage("Check your data and try again")
                            .setPositiveButton("Yes") { dialog, which ->
                            }
                            .show()
                    }
                })
    }



    val date: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear,
                                                      dayOfMonth ->
        myCalendar[Calendar.YEAR] = year
        // monthOfYear is zero-based, like Calendar.MONTH, so it is stored without an offset.
        myCalendar[Calendar.MONTH] = monthOfYear
        myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        updateLabel()
    }

    private fun updateLabel() {
        val myFormat = "yyyy/MM/dd"
        // With Locale.US the digits stay ASCII; MM prints the zero-based month one-based with two
        // digits, so month index 0 and day 7 give ".../01/07". This text is what the upload sends
        // as when_bought.
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        etRegisterTowerWhenBought!!.setText(sdf.format(myCalendar.time))
    }

}
