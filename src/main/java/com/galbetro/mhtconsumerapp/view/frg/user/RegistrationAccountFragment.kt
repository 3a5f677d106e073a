/*
 * First step of user registration: it collects an email and a password typed twice, checks them,
 * and on success hands them to the hosting RegisterActivity before moving on to the profile step.
 * A tracking event with Step 1 is sent each time the view is created, and again with the email
 * once the checks pass. Any failed check shows a Snackbar and keeps the user on this screen.
 * Checks run in order: the email must be non-empty, then both entries must reach the length floor,
 * then they must match.
 */
package com.galbetro.mhtconsumerapp.view.frg.user

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.managers.AppApiCallManager
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import org.json.JSONObject

class RegistrationAccountFragment : BaseAppFragment(), View.OnClickListener {

    private val appApiCallManager by lazy { AppApiCallManager() }

    /**
     * View references stay null until onCreateView binds them, so onClick relies on the view
     * having been created.
     */
    private var btnNext: Button? = null

    private var etRegisterEmail: EditText? = null
    private var etRegisterPassword: EditText? = null
    private var etRegisterPasswordRepeat: EditText? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Throws if the framework passes a null inflater.
        val view = inflater!!.inflate(R.layout.fragment_registration_credentials, container, false)
        btnNext = view.findViewById(R.id.btnNext)
        etRegisterEmail = view.findViewById(R.id.etRegisterEmail)
        etRegisterPassword = view.findViewById(R.id.etRegisterPassword)
        etRegisterPasswordRepeat = view.findViewById(R.id.etRegisterPasswordRepeat)

        btnNext?.setOnClickListener(this)

        val prop = JSONObject()
        prop.put("Screen", "RegistrationAccount")
        prop.put("Step", 1)

        UserTrackingService.trackRegistrationProgress(prop)

        return view
    }

    override fun onClick(v: View?) {
        // Only btnNext registers this listener, so other views never reach the checks.
        if (v == btnNext) {

            val regEmail = etRegisterEmail?.text.toString()
            val pass = etRegisterPassword?.text.toString()
            val rPass = etRegisterPasswordRepeat?.text.toString()

            // The cast throws unless the fragment is hosted by RegisterActivity.
            val regAct = activity as RegisterActivity

            if (regEmail.isNotEmpty()) {
                // Both entries need at least 8 characters, so 8 is the shortest accepted
                // password.
                if ((pass.length >= 8 && rPass.length >= 8) && (pass.isNotEmpty() && rPass.isNotEmpty())) {
                    // Comparison is exact and case-sensitive, so "abcdefgh" and "abcdefgH" fail as
                    // a mismatch.
                    if (pass.contentEquals(rPass)) {

                        val prop = JSONObject()
                        prop.put("Screen", "RegistrationAccount")
                        prop.put("Step", 1)
                        prop.put("RegistrationEmail", regEmail)

                        UserTrackingService.trackRegistrationProgress(prop)

                        // Both entries are handed over before the fragment is replaced, so the
                        // activity holds them for the later steps.
                        regAct.updateUserAccountRegisterData(regEmail, pass, rPass)
                        btnNext?.background = ContextCompat.getDrawable(activity!!, R.drawable.shape_rounded_btn_transparent)

                        /** Change Fragment*/
                        regAct.changeFrg(RegistrationProfileFragment())

                    } else {
                        Snackbar.make(btnNext!!, getString(R.string.pass_are_not_same), Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    if (pass.length >= 8 && rPass.length >= 8) {
                        Snackbar.make(btnNext!!, getString(R.string.pass_are_not_same), Snackbar.LENGTH_LONG).show()
                    } else {
                        // Shown when either password has fewer than 8 characters.
                        Snackbar.make(btnNext!!, getString(R.string.pass_mast_have_eight_characters), Snackbar.LENGTH_LONG).show()
                    }
                }
            } else {
                // Only emptiness is checked here; the email's format is not validated.
                Snackbar.make(btnNext!!, getString(R.string.email_cant_be_empty), Snackbar.LENGTH_LONG).show()
            }

        }
    }


    private fun handleRegistrationError(e: Throwable) {
        TODO("not implemented")
    }
}
