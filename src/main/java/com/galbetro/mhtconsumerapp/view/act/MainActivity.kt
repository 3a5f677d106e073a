/*
 * Hosts the signed-in screen: it loads the single stored user from Realm, shows the dashboard
 * fragment and switches fragments from a bottom bar of image buttons. One onClick handles every
 * button. A tab press sets the toolbar title, swaps the fragment and then passes through
 * handleBottomToolbar to tint that button. When the device fragment reports customer info with
 * terms of use, the terms layer replaces the main content until the user accepts them on the
 * server or cancels. Cancelling follows the same exit path as the exit icon, which wipes the
 * stored user and device data.
 */
package com.galbetro.mhtconsumerapp.view.act

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessaging
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import com.galbetro.mhtconsumerapp.view.frg.device.CpuAndDeviceFragment
import com.galbetro.mhtconsumerapp.view.frg.messages.MessagesFragment
import com.galbetro.mhtconsumerapp.view.frg.user.SettingsFragment

import io.realm.Realm

import rx.schedulers.Schedulers

class MainActivity : BaseAppActivity(), View.OnClickListener, CpuAndDeviceFragment.OnCustomerInfo {

    /**
     * Bottom-bar and toolbar views are nullable because they are only bound in onCreate after
     * setContentView; clicks are matched against them by reference.
     */
    internal var btnDashboard: ImageButton? = null
    private var btnMessages: ImageButton? = null
    private var btnOptions: ImageButton? = null
    private var btnCpuDashBoard: ImageButton? = null

    private var ivExit: ImageView? = null
    private var tvToolbarTitle: TextView? = null

    private var realm: Realm? = null

    /**
     * Detached copy of the stored user that later calls use for its access token and id.
     */
    var userLoginResponse: UserLoginDataResponse? = null

    private var tvToc: TextView? = null
    internal var rlToc: RelativeLayout? = null
    internal var rlMainContent: RelativeLayout? = null
    private var btnTocOk: Button? = null
    private var btnTocCancel: Button? = null
    private var mainToolbar: Toolbar? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        // Must run before the next line, whose !! requires readFromDb to have produced a user.
        readFromDb()
        userLoginResponse = getCustomerInfo(userLoginResponse!!)

        mainToolbar = findViewById(R.id.main_toolbar)
        btnDashboard = findViewById(R.id.btnDashboard)
        btnMessages = findViewById(R.id.btnMessages)
        btnOptions = findViewById(R.id.btnOptions)
        btnCpuDashBoard = findViewById(R.id.btnCpuDashBoard)
        ivExit = findViewById(R.id.ivExit)
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)
        tvToc = findViewById(R.id.tvToc)
        rlToc = findViewById(R.id.rlToc)
        rlMainContent = findViewById(R.id.rlMainContent)
        btnTocOk = findViewById(R.id.btnTocOk)
        btnTocCancel = findViewById(R.id.btnTocCancel)
        setSupportActionBar(mainToolbar)

        // Registration is treated as completed, so the dashboard is always shown
        userLoginResponse!!.register_completed = true
        if (!userLoginResponse!!.register_completed) {
            val registerIntent = Intent(this, RegisterActivity::class.java)
            registerIntent.putExtra("IS_ACCOUNT_COMPLETED", true)
            registerIntent.putExtra("AUTH", userLoginResponse!!.access_token)
            startActivity(registerIntent)
        } else {
            // Called directly before any listener is attached so the first screen shows the device
            // fragment with its tab tinted.
            onClick(btnDashboard!!)
        }

        btnDashboard?.setOnClickListener(this)
        btnMessages?.setOnClickListener(this)
        btnOptions?.setOnClickListener(this)
        btnCpuDashBoard?.setOnClickListener(this)
        ivExit?.setOnClickListener(this)
        btnTocOk?.setOnClickListener(this)
        btnTocCancel?.setOnClickListener(this)

    }

    fun setupTower(ssid: String, password: String) {
        // A fixed token string is sent with the SSID and password.
        var tokenTower = "TOWER_TOKEN_PLACEHOLDER"
        Constants.appApiManager.setupTower(ssid, password, tokenTower)
                .subscribeOn(Schedulers.io())
                .subscribe( {
                    Log.d("TAG", "Configuration: done")

                }) {
                    Log.d("TAG", "Configuration: eDone")
                }
    }

    override fun onClick(v: View?) {
        // Tab branches set the title and install a fresh fragment instance on every press.
        // btnCpuDashBoard has no branch here and is only tinted below.
        if (v == btnDashboard) {
            tvToolbarTitle?.setText(R.string.my_smart_devices_caps)
            changeFrg(CpuAndDeviceFragment())
        }

        if (v == btnMessages) {
            tvToolbarTitle?.setText(R.string.messages_caps)
            changeFrg(MessagesFragment())
        }

        if (v == btnOptions) {
            tvToolbarTitle?.setText(R.string.options_caps)
            changeFrg(SettingsFragment())
        }

        if (v == btnTocOk) {
            // The request runs on IO, so both callbacks hop to the UI thread before changing views
            // or showing a toast.
            Constants.appApiManager.markTocAsRead(userLoginResponse!!.access_token)
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        runOnUiThread {
                            Log.d("sucess", "sucess delete")
                            // Reloads the dashboard and its tint before hiding the terms layer and
                            // showing the main content.
                            onClick(btnDashboard!!)
                            rlToc!!.visibility = View.GONE
                            rlMainContent!!.visibility = View.VISIBLE
                        }

                    }, {
                        runOnUiThread {
                            Toast.makeText(SingletonHelper.context, "Error while accepting Tearms of use", Toast.LENGTH_SHORT).show()
                            Log.d("LOT: ", "error")
                        }

                    })

        }
        if (v == btnTocCancel) {
            // Re-enters onClick with the exit icon, so cancelling the terms logs the user out. If
            // ivExit were null, that nested call would reach the throw below.
            onClick(ivExit)
        }

        if (v == ivExit) {
            // The user is re-read before the deletes, so the topic id below comes from the stored
            // row while it still exists.
            readFromDb()
            deleteUserFromDb()
            deleteDataFromDb()
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userLoginResponse?.let { it.id.toString() })
            finish()
        }

        // Runs after every branch, including the nested calls above. A null view throws here.
        handleBottomToolbar(v ?: throw NullPointerException())

    }


    /**
     * At most one of the four buttons keeps the green MULTIPLY tint and the others are cleared.
     * Views that are not tabs, such as the terms buttons or the exit icon, match nothing and
     * change nothing.
     */
    private fun handleBottomToolbar(view: View) {
        if (view == btnDashboard) {
            btnDashboard?.setColorFilter(ContextCompat.getColor(SingletonHelper.context!!, R.color.login_green), PorterDuff.Mode.MULTIPLY)
            btnOptions?.clearColorFilter()
            btnMessages?.clearColorFilter()
            btnCpuDashBoard?.clearColorFilter()
        }
        if (view == btnMessages) {
            btnMessages?.setColorFilter(ContextCompat.getColor(SingletonHelper.context!!, R.color.login_green), PorterDuff.Mode.MULTIPLY)
            btnDashboard?.clearColorFilter()
            btnOptions?.clearColorFilter()
            btnCpuDashBoard?.clearColorFilter()
        }

        if (view == btnOptions) {
            btnOptions?.setColorFilter(ContextCompat.getColor(SingletonHelper.context!!, R.color.login_green), PorterDuff.Mode.MULTIPLY)
            btnDashboard?.clearColorFilter()
            btnMessages?.clearColorFilter()
            btnCpuDashBoard?.clearColorFilter()
        }

        if (view == btnCpuDashBoard) {
            btnCpuDashBoard?.setColorFilter(ContextCompat.getColor(SingletonHelper.context!!, R.color.login_green), PorterDuff.Mode.MULTIPLY)
            btnDashboard?.clearColorFilter()
            btnMessages?.clearColorFilter()
            btnOptions?.clearColorFilter()
        }
    }

    /**
     * Each database helper opens the default Realm, runs one transaction and closes it. The closed
     * instance stays in the realm field.
     */
    fun readFromDb() {
        realm = Realm.getDefaultInstance()
        realm?.beginTransaction()
        userLoginResponse = realm?.where(UserLoginDataResponse::class.java)?.findFirst()
        // copyFromRealm detaches the object so its fields stay readable after close() below.
        userLoginResponse = realm?.copyFromRealm<UserLoginDataResponse>(userLoginResponse)
        realm?.commitTransaction()
        realm?.close()
    }
    fun deleteUserFromDb() {
        realm = Realm.getDefaultInstance()
        realm?.beginTransaction()
        // Removes every UserLoginDataResponse row, not only the current user.
        realm?.delete(UserLoginDataResponse::class.java)
        realm?.commitTransaction()
        realm?.close()
    }

    fun deleteDataFromDb() {
        realm = Realm.getDefaultInstance()
        realm?.beginTransaction()
        // Every stored MhtCpuData row is deleted as well, so no device data outlives the logout.
        var allData = realm?.where(MhtCpuData::class.java)?.findAll()
        allData?.deleteAllFromRealm()
        realm?.commitTransaction()
        realm?.close()
    }

    /**
     * Left empty, so the back key does nothing on this screen and it can only be left through the
     * exit path.
     */
    override fun onBackPressed() {
    }

    override fun customerInfoRefreshed(userLoginResponse: UserLoginDataResponse) {
        // Null or blank terms leave the layout unchanged. Text containing something other than
        // whitespace hides the main content until the terms are accepted or cancelled.
        if (!userLoginResponse.terms_of_use.isNullOrBlank()) {
            rlToc!!.visibility = View.VISIBLE
            rlMainContent!!.visibility = View.GONE
            tvToc!!.text = userLoginResponse.terms_of_use
            // Makes long terms text scroll inside the TextView.
            tvToc!!.movementMethod = ScrollingMovementMethod()
        }

    }
}
