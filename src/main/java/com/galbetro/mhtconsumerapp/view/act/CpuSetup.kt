/*
 * Opens tower setup: the AUTH token from the intent is sent to the cloud API for the customer's
 * tower token on an io thread. The reply then decides, on the UI thread, between showing
 * MhtCpuConfigureEndFragment with that token and closing the screen with an error toast.
 */
package com.galbetro.mhtconsumerapp.view.act

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.frg.cpu.MhtCpuConfigureEndFragment

import rx.schedulers.Schedulers

/**
 * Tower setup: fetches the customer's tower token, then hands it to the configuration fragments.
 */
class CpuSetup : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cpu_setup)
        val auth = intent.extras.getString("AUTH")
        UserTrackingService.trackConfigurationOpen(1)

        // No observeOn is set, so both callbacks run on the io thread and post to the UI thread
        // before they touch views or fragments.
        Constants.appApiManager.getCustomerTowerToken(auth!!)
                .subscribeOn(Schedulers.io())
                .subscribe({ towerTokenResponse ->
                    runOnUiThread {
                        val fragment = MhtCpuConfigureEndFragment()
                        val bundle = Bundle()
                        bundle.putString("tower_token", towerTokenResponse.tower_token)
                        fragment.arguments = bundle
                        changeFrg(fragment)
                    }
                }, { error ->
                    runOnUiThread {
                        Log.d("CpuSetup", "Tower token: " + error.message)
                        Toast.makeText(this, getString(R.string.error_while_loading_data), Toast.LENGTH_SHORT).show()
                        // Finishing returns the user to the screen that started setup.
                        finish()
                    }
                })
    }
}
