/*
 * Sends a password-reset request for the email the user types and closes the screen once a
 * response arrives. onClick trims the email and shows a toast if it is empty. Otherwise it turns
 * the button green, hides the keyboard and calls requestPasswordReset, which runs on the RxJava
 * I/O scheduler and returns to the UI thread for both outcomes. A non-null response finishes the
 * activity, while a null response or an error goes to handleResetError, which restores the button
 * and shows a snackbar.
 */
package com.galbetro.mhtconsumerapp.view.act.user

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserRegisterDataResponse
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity

import rx.schedulers.Schedulers

class ForgetPasswordActivity : BaseAppActivity(), View.OnClickListener {

    /**
     * Built on first use, so the manager is created on the first reset request.
     */
    private val appApiCallManager: AppApiCallManager by lazy{ AppApiCallManager() }
    private var btnResetPassword: Button? = null
    private var etResetPasswordEmail: EditText? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        btnResetPassword = findViewById<Button>(R.id.btnResetPassword)
        etResetPasswordEmail = findViewById<EditText>(R.id.etResetPasswordEmail)
        btnResetPassword?.setOnClickListener(this)
    }



    override fun onClick(v: View?) {
        var email = etResetPasswordEmail?.text.toString().trim()

        // An entry of only spaces, such as "  ", trims to "" and takes the toast branch.
        if (email.isNotEmpty())
        {
            // The button stays green until handleResetError sets it back to transparent.
            btnResetPassword?.background = ContextCompat.getDrawable(this, R.drawable.shape_rounded_btn_green)
            SingletonHelper.hideKeyboard(btnResetPassword!!)
            requestPasswordReset(email)
        } else {
            Toast.makeText(this,
                getString(R.string.please_enter_your_email),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestPasswordReset(email: String) {
         appApiCallManager.requestPasswordReset(email)
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(
                                                    {userRegisterResponse ->
                                                         runOnUiThread {
                                                             saveAndProceed(
                                                                 userRegisterResponse
                                                             )
                                                         }
                                                    },
                                                    {e -> runOnUiThread {  handleResetError(e) }
                                                })
    }

    /**
     * A null response is handled the same way as an error.
     */
    fun saveAndProceed(userRegisterDataResponse: UserRegisterDataResponse?) {
        userRegisterDataResponse?.let{
            finish()
        } ?: run{
            handleResetError(null)
        }

    }

    fun handleResetError(e: Throwable?) {
        btnResetPassword?.background = ContextCompat.getDrawable(this, R.drawable.shape_rounded_btn_transparent)
        Snackbar.make(btnResetPassword!!,
            getString(R.string.oops_wrong),
            Snackbar.LENGTH_LONG).show()
    }
}
