/*
 * Hosts the screen for one device by choosing a fragment from the device type in the launching
 * intent and adding it to the layout container. onCreate reads DEVICE_ID and DEVICE_TYPE, packs
 * both into the fragment's arguments and passes the fragment to changeFrg, which records it and
 * adds it in a transaction.
 */
package com.galbetro.mhtconsumerapp.view.act.device

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity
import com.galbetro.mhtconsumerapp.view.frg.cpu.MhtCpuFragment
import com.galbetro.mhtconsumerapp.view.frg.device.AirConditionDeviceFragment
import com.galbetro.mhtconsumerapp.view.frg.device.SttDeviceFragment

open class DeviceBaseActivity : BaseAppActivity(), View.OnClickListener {

    /**
     * Container view id used by changeFrg; it must be non-null by the time onCreate reaches
     * changeFrg, or the !! throws.
     */
    protected var frameLayout: Int? = null
    var accessToken: String? = "-"
    @get:JvmName("getMhtDeviceId")
    final var deviceId: Int = 0
    var deviceType: Int = 0
    var mhtDeviceData = MhtDeviceData()
    var mhtCpuData = MhtCpuData()

    var deviceAction : Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = intent.extras.getInt("DEVICE_ID", 0)
        deviceType = intent.extras.getInt("DEVICE_TYPE", 0)
        var toSendFragment = Fragment()
        var fragmentBundle = Bundle()
        fragmentBundle.putInt("DEVICE_ID", deviceId)
        fragmentBundle.putInt("DEVICE_TYPE", deviceType)
        // Types 1, 2 and 999 map to their fragments; any other value, including the default 0,
        // leaves an empty Fragment that is still added.
        if (deviceType == 1) {
            toSendFragment = SttDeviceFragment()
        }
        else if (deviceType == 2) {
            toSendFragment = AirConditionDeviceFragment()
        }
        else if (deviceType == 999) {
            toSendFragment = MhtCpuFragment()
        }
        // Arguments are attached before the transaction adds the fragment. A recreated screen keeps
        // the fragment restored from its saved state.
        toSendFragment.arguments = fragmentBundle
        if (savedInstanceState == null) changeFrg(toSendFragment)
    }

    override fun changeFrg(fragment: Fragment) {
        setCurrentFrg(fragment)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // This uses add, not replace, so each call puts another fragment into the container on top
        // of any already there.
        fragmentTransaction.add(frameLayout!!, fragment)
        fragmentTransaction.commit()
    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }
}
