/*
 * Builds the settings screen: it inflates the layout, binds the text views and buttons, starts a
 * background request for the support number and shows the app's version name and code. Each button
 * click reads the stored user again and opens another screen, passing the access token as the
 * "AUTH" extra. The support number arrives on an IO thread through an Rx subscription added to
 * subscriptions, then is posted to the UI thread before the text view changes. The fields are only
 * set in onCreateView, so onClick and setData depend on it having run first.
 */
package com.galbetro.mhtconsumerapp.view.frg.user

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.CpuSetup
import com.galbetro.mhtconsumerapp.view.act.device.AddNewDeviceActivity
import com.galbetro.mhtconsumerapp.view.act.device.MyNotConnectedDevicesActivity
import com.galbetro.mhtconsumerapp.view.act.user.ChangePassActivity
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import rx.schedulers.Schedulers

class SettingsFragment : BaseAppFragment(), View.OnClickListener {

    var tvSupportNumber: TextView? = null
    var tvAppVersion: TextView? = null
    var btnUserProfile: Button? = null
    var btnUserChangeEmail: Button? = null
    var btnAddNewDevice : Button? = null
    var btnMyDevices : Button? = null
    var btnConfigureDevice : Button? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater!!.inflate(R.layout.fragment_settings,container,false)

        tvSupportNumber = view.findViewById(R.id.tvSupportNumber)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        btnUserProfile = view.findViewById(R.id.btnUserProfile)
        btnUserChangeEmail = view.findViewById(R.id.btnUserChangeEmail)
        btnAddNewDevice = view.findViewById(R.id.btnAddNewDevice)
        btnMyDevices = view.findViewById(R.id.btnMyDevices)
        btnConfigureDevice = view.findViewById(R.id.btnConfigureDevice)

        val response = readUserFromDb()
        // If there is no stored user or its token is null, the !! throws here, before any click
        // listener is attached.
        val auth = response?.access_token!!

        // The request runs asynchronously, so the support number view stays unset until the
        // response arrives.
        requestSupportNumber(auth)

        btnUserProfile?.setOnClickListener(this)
        btnUserChangeEmail?.setOnClickListener(this)
        btnAddNewDevice?.setOnClickListener(this)
        btnMyDevices?.setOnClickListener(this)
        btnConfigureDevice?.setOnClickListener(this)

        try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val version = pInfo.versionName
            val code = pInfo.versionCode
            // Renders as the version name followed by the code, so name V and code N show as "V
            // (#N)".
            tvAppVersion?.setText(version + " (#" + code + ")")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        UserTrackingService.trackSettingsDevice()

        return view
    }

    /**
     * Matches the clicked view by reference against the bound fields, so at most one branch runs.
     * Each branch reads the token again at click time instead of keeping the one from
     * onCreateView.
     */
    override fun onClick(v: View?) {
        if(v == btnUserProfile){
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("IS_ACCOUNT_COMPLETED", true)
            val response = readUserFromDb()
            intent.putExtra("AUTH", response!!.access_token)
            startActivity(intent)
        }

        if(v == btnUserChangeEmail){
            val intent = Intent(context, ChangePassActivity::class.java)
            val response = readUserFromDb()
            intent.putExtra("AUTH", response!!.access_token)
            startActivity(intent)
        }

        if(v == btnAddNewDevice){
            val intent = Intent(context, AddNewDeviceActivity::class.java)
            val response = readUserFromDb()
            intent.putExtra("AUTH", response!!.access_token)
            startActivity(intent)
        }

        if (v == btnMyDevices) {
            val intent = Intent(context, MyNotConnectedDevicesActivity::class.java)
            val response = readUserFromDb()
            intent.putExtra("AUTH", response!!.access_token)
            startActivity(intent)
        }

        if (v == btnConfigureDevice) {
            val intent = Intent(context, CpuSetup::class.java)
            val response = readUserFromDb()
            intent.putExtra("AUTH", response!!.access_token)
            // Fixed values, not taken from any selected device.
            intent.putExtra("DEVICE_ID", 7)
            intent.putExtra("DEVICE_TYPE", 1)
            startActivity(intent)
        }
    }

    /**
     * Uses subscribeOn without observeOn, so both callbacks run on an IO thread. That is why
     * setData posts to the UI thread.
     */
    private fun requestSupportNumber(accessToken : String) {
        subscriptions.add(Constants.appApiManager
                .requestSupportNumber(accessToken)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {mhtSupportNumber ->
                            val num = mhtSupportNumber?.support_number!!
                            setData(num)
                        },
                        {e ->
                            Log.d("CpusFrg error", e.localizedMessage + "--- " + e.message)
                        }
                ))
    }

    /**
     * Prefixes the number with "#", so 42 shows as "#42".
     */
    private fun setData(supportNumber: Int) {
        // If the fragment is no longer attached, activity is null and the text is left unchanged.
        activity?.runOnUiThread {
            tvSupportNumber?.text = "#$supportNumber"
        }
    }
}
