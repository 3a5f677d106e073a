/*
 * Shows the login screen, where the user can log in, open registration or open password recovery.
 * On start it restores a remembered email from shared preferences and shows the app version. If
 * Realm already holds a login response with a non-empty access token, it opens MainActivity at
 * once. A login sends the typed credentials through AppApiCallManager on an IO thread. Success
 * stores the response in Realm, subscribes to a messaging topic, records tracking and opens
 * MainActivity; failure shows a Snackbar. Each result also resets the login button's background.
 */
package com.galbetro.mhtconsumerapp.view.act.user

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.google.firebase.messaging.FirebaseMessaging
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserLoginData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity
import com.galbetro.mhtconsumerapp.view.act.MainActivity

import io.realm.Realm

import rx.schedulers.Schedulers

class LoginActivity : BaseAppActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Built on first access, which is the first login request.
     */
    val appApiManager: AppApiCallManager by lazy {
        AppApiCallManager()
    }
    private var btnLogin: Button? = null
    private var btnRegister: Button? = null
    private var btnForgetPassword: Button? = null
    private var cbRememberMe: CheckBox? = null
    private var etUserEmail: EditText? = null
    private var etUserPassword: EditText? = null
    private var realm: Realm? = null
    var tvAppVersion: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_login)

        btnLogin = findViewById<Button>(R.id.btnLogin)
        btnRegister = findViewById<Button>(R.id.btnRegister)
        btnForgetPassword = findViewById<Button>(R.id.btnForgetPassword)
        etUserEmail = findViewById<EditText>(R.id.etUserEmail)
        tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        etUserPassword = findViewById<EditText>(R.id.etUserPassword)
        cbRememberMe = findViewById<CheckBox>(R.id.cbRememberMe)

        // The activity handles all three buttons itself, and onClick tells them apart by comparing
        // the clicked view.
        btnLogin?.setOnClickListener(this)
        btnRegister?.setOnClickListener(this)
        btnForgetPassword?.setOnClickListener(this)
        // The listener is attached before the restore below, so setting isChecked at restore time
        // calls onCheckedChanged, which writes "checked" and the restored email back again.
        cbRememberMe?.setOnCheckedChangeListener(this)

        // The "checked" and "username" keys are written by
        // onCheckedChanged below.
        var prefs: SharedPreferences = getSharedPreferences(Constants.PREF_MHT_APP, MODE_PRIVATE)
        val restoredChecked = prefs.getBoolean("checked", false)
        val restoredUsername = prefs.getString("username", "").trim()

        // Both values are needed: a checked flag with a blank or whitespace-only username restores
        // nothing and records no tracking.
        if (restoredChecked && restoredUsername.length > 0) {
            etUserEmail?.setText(restoredUsername)
            cbRememberMe?.isChecked = true;

            UserTrackingService.alreadyLoggedInAppOpen(restoredUsername)

        }

        // A stored response with a non-empty access_token means an earlier login succeeded, so the
        // main screen opens without a new login.
        if (readFromDb() != null) {
            if (readFromDb()?.access_token!!.length > 0) {
                startMain()
            }
        }

        try {
            var pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            var versionName = pInfo.versionName
            var versionCode = pInfo.versionCode

            // For example, versionName "1.2" with versionCode 5 shows "1.2 (#5)".
            tvAppVersion?.text = versionName + " (#" + versionCode + ")"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }


    }

    /**
     * The request is subscribed on Schedulers.io(), so both callbacks can run off the main thread.
     * That is why saveAndProceed and handleLoginError wrap their UI work in runOnUiThread.
     */
    private fun requestLogin(userLoginData: UserLoginData) {
        Log.d("main", "Trying to login, user: " + userLoginData.username)
        appApiManager.requestLogin(userLoginData)
                .subscribeOn(Schedulers.io())
                .subscribe({ userLoginResponse -> saveAndProceed(userLoginResponse) },
                        { e -> handleLoginError(e) })
    }

    override fun onClick(v: View?) {
        if (v == btnLogin) {
            // The button turns green while the request runs, and saveAndProceed or
            // handleLoginError set it back to transparent.
            changeButtonState(btnLogin, false, R.drawable.shape_rounded_btn_green)

            SingletonHelper.hideKeyboard(btnLogin!!)

            var userLoginData: UserLoginData = UserLoginData()
            // Both values come from the getters below, which read the fields' current text at
            // click time.
            userLoginData.username = username
            userLoginData.password = password


            requestLogin(userLoginData)

        }

        if (v == btnRegister) {
            var intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("IS_ACCOUNT_COMPLETED", false)
            startActivity(intent)
        }

        if (v == btnForgetPassword) {
            var intent = Intent(this, ForgetPasswordActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Opens the default Realm and copies out the first stored UserLoginDataResponse, or returns
     * null if none is stored. The Realm is closed before returning, which is why the caller gets a
     * detached copy.
     */
    private fun readFromDb(): UserLoginDataResponse? {
        realm = Realm.getDefaultInstance()
        var user: UserLoginDataResponse? = null;

        // All changes to data must happen in a transaction
        realm?.beginTransaction()

        // Read the stored login response, if any
        var realmResult = realm?.where(UserLoginDataResponse::class.java)?.findFirst()
        realmResult?.let {
            // Detach a copy so it stays usable after the Realm is closed
            user = realm?.copyFromRealm(realmResult)
            Log.d("main", "Read Success")
        }

        realm?.commitTransaction()
        realm?.close()

        return user
    }

    private fun saveAndProceed(userLoginResponse: UserLoginDataResponse) {
        runOnUiThread {
            Log.d("main", "Success, ein: " + userLoginResponse.expires_in + " tt: " + userLoginResponse.token_type)

            // The topic name is the user id as text; for example, id 42 subscribes to topic "42".
            FirebaseMessaging.getInstance().subscribeToTopic(userLoginResponse.id.toString())
            realm = Realm.getDefaultInstance()

            // All changes to data must happen in a transaction
            realm?.beginTransaction()

            // Store the login response
            realm?.copyToRealmOrUpdate(userLoginResponse)

            realm?.commitTransaction()
            realm?.close()

            readFromDb()

            UserTrackingService.trackLogin(etUserEmail?.text.toString())
            // A remembered email is saved again as it was when logging in.
            if (cbRememberMe?.isChecked == true) onCheckedChanged(cbRememberMe, true)

            startMain()
            // The password field is emptied after MainActivity starts, so coming back to this
            // screen shows no password.
            etUserPassword?.setText("")
            changeButtonState(btnLogin, true, R.drawable.shape_rounded_btn_transparent)

        }

    }

    val username: String
        get() {
            return etUserEmail?.text.toString()
        }

    val password: String
        get() {
            return etUserPassword?.text.toString()
        }


    /**
     * Checking the box saves the email as typed at that moment; a login with the box checked saves it
     * again, so later edits are saved too.
     * Unchecking clears every key in the PREF_MHT_APP file synchronously, not just these two.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        var preferences: SharedPreferences = getSharedPreferences(Constants.PREF_MHT_APP, MODE_PRIVATE)

        if (isChecked) {
            var editor: SharedPreferences.Editor = preferences.edit()
            editor.putBoolean("checked", isChecked)
            editor.putString("username", etUserEmail?.text.toString())
            editor.apply()
        } else {
            var editor: SharedPreferences.Editor = preferences.edit()
            editor.clear()
            editor.commit()
        }
    }

    private fun startMain() {
        var intent: Intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    private fun changeButtonState(btn: Button?, state: Boolean, drawable: Int) {
        // Sets the button's background to the given drawable resource.
        btn?.background = ContextCompat.getDrawable(this, drawable)
    }

    private fun handleLoginError(e: Throwable?) {
        runOnUiThread {
            // A throwable without a message shows an empty Snackbar.
            Snackbar.make(btnLogin!!, e?.message ?: "", Snackbar.LENGTH_LONG).show()
            changeButtonState(btnLogin, true, R.drawable.shape_rounded_btn_transparent)
        }
    }


}
