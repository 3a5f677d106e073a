package com.galbetro.mhtconsumerapp.view.act

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.utils.Constants

import rx.schedulers.Schedulers

open class BaseAppActivity : AppCompatActivity() {

    private var currentFrg: Fragment? = null

    fun setCurrentFrg(fragment: Fragment) {
        currentFrg = fragment
    }

    /**
     * Shows the fragment in the screen's frame_layout in place of the one shown before.
     */
    open fun changeFrg(fragment: Fragment) {
        setCurrentFrg(fragment)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_layout, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Returns the given login at once and refreshes its customer fields from customers/info when
     * the answer arrives, on the UI thread.
     */
    fun getCustomerInfo(user: UserLoginDataResponse): UserLoginDataResponse {
        Constants.appApiManager.requestCustomerInfo(user.access_token)
                .subscribeOn(Schedulers.io())
                .subscribe({ info ->
                    runOnUiThread {
                        user.is_blocked = info.is_blocked
                        user.payment_warning = info.payment_warning
                        user.terms_of_use = info.terms_of_use
                    }
                }, { e ->
                    Log.d("BaseAppActivity", "customer info: ${e.message}")
                })
        return user
    }
}
