/*
 * Runs the registration flow inside one frame layout. The launching intent's IS_ACCOUNT_COMPLETED
 * flag picks the profile fragment when true and the account fragment otherwise, and the activity
 * then reports step 0 to tracking. The fragments hand their entered values to the two update
 * methods. Those methods fill one shared UserRegisterData, so account and profile fields build up
 * in a single object.
 */
package com.galbetro.mhtconsumerapp.view.act.user

import android.os.Bundle
import android.support.v4.app.Fragment

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserRegisterData
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity
import com.galbetro.mhtconsumerapp.view.frg.user.RegistrationAccountFragment
import com.galbetro.mhtconsumerapp.view.frg.user.RegistrationProfileFragment

import org.json.JSONObject

class RegisterActivity : BaseAppActivity() {

    var isAccountCompleted: Boolean = false
    var userProfileRegisterData: UserRegisterData = UserRegisterData()
    var auth: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        // LoginActivity starts this screen with the flag false and no "AUTH" extra, so auth is
        // null on that path.
        isAccountCompleted = intent.extras.getBoolean("IS_ACCOUNT_COMPLETED", false)

        auth = intent.extras.getString("AUTH")
        var registrationFragment: Fragment

        if (isAccountCompleted) {
            registrationFragment = RegistrationProfileFragment()
        } else {
            registrationFragment = RegistrationAccountFragment()
        }

        changeRegistrationFrg(registrationFragment)

        val prop = JSONObject()
        prop.put("Screen", "RegisterActivity")
        prop.put("Step", 0)
        prop.put("isAccountCompleted", isAccountCompleted)
        // For example, isAccountCompleted false reports nextStep "RegistrationAccount".
        prop.put("nextStep", if(isAccountCompleted) "RegistrationProfile" else "RegistrationAccount")
        UserTrackingService.trackRegistrationProgress(prop)
    }

    fun changeRegistrationFrg(fragment: Fragment) {
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        // Uses add rather than replace, so each call puts a new fragment on top of any fragment
        // already in frame_layout, without a back-stack entry.
        fragmentTransaction.add(R.id.frame_layout, fragment)
        fragmentTransaction.commit()

    }

    /**
     * Sets only the three account fields and leaves any profile fields already stored unchanged.
     */
    fun updateUserAccountRegisterData(email: String, password: String, passwordRepeat: String) {
        userProfileRegisterData.email = email
        userProfileRegisterData.password = password
        userProfileRegisterData.password_repeat = passwordRepeat
    }

    /**
     * Overwrites all twelve profile and payment fields and keeps the email and passwords set
     * earlier.
     */
    fun updateUserProfileRegisterData(firstName: String, lastName: String, address: String, telephone: String, city: String, country: String, zip: String, startTime: String, endTime: String, cardNumber: String, expirationDate: String, cvv: String) {
        userProfileRegisterData.first_name = firstName
        userProfileRegisterData.last_name = lastName
        userProfileRegisterData.address = address
        userProfileRegisterData.telephone = telephone
        userProfileRegisterData.city = city
        userProfileRegisterData.country = country
        userProfileRegisterData.zip = zip
        userProfileRegisterData.start_time = startTime
        userProfileRegisterData.end_time = endTime
        userProfileRegisterData.credit_card_number = cardNumber
        userProfileRegisterData.expire = expirationDate
        userProfileRegisterData.cvv = cvv
    }

}
