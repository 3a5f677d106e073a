/*
 * Fragment screen that joins the phone to the tower's own Wi-Fi network, scans for nearby
 * networks, lets the user pick one and type its password, then sends those credentials to the
 * tower through the API manager. onCreateView reads the tower token, starts joining the predefined
 * network through setup and runs the first scan. Scan broadcasts refill arrayWifi without the
 * tower's own SSID, and updateWifi shows the list after a delay and then unregisters the receiver;
 * scanReceiverRegistered lets onDestroyView unregister only if that has not happened yet. Choosing
 * a network opens a password dialog, and beSure checks that the device is still on the tower
 * network before setupTower sends the credentials, removes the current network and finishes the
 * activity.
 */
package com.galbetro.mhtconsumerapp.view.frg.cpu

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.cunoraz.gifview.library.GifView
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.services.UserTrackingService
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.adapters.WifiAdapter
import com.galbetro.mhtconsumerapp.view.frg.BaseAppFragment

import rx.schedulers.Schedulers

class MhtCpuConfigureFragment : BaseAppFragment(), View.OnClickListener, AdapterView.OnItemClickListener {

    var TAG: String = "MhtCpuConfigureFragment"

    var lvListOfWifis: ListView? = null
    var btnRescan: Button? = null
    var llLoader: LinearLayout? = null
    var gifView1: GifView? = null
    var wifiManager: WifiManager? = null
    /**
     * Replaced by a new list at each scan start and cleared on each broadcast; the receiver fills
     * it and updateWifi hands it to a fresh adapter.
     */
    var arrayWifi: ArrayList<ScanResult> = ArrayList<ScanResult>()
    var wifiAdapter: WifiAdapter? = null
    var tvError: TextView? = null
    var tvLoaderMessage: TextView? = null
    /**
     * Filled once by setup with the tower network's settings.
     */
    var conf = WifiConfiguration()
    /**
     * Reset to true at each scan start and set to false only when a result's SSID equals
     * PREDEFINED_SSID exactly; read when the results are shown.
     */
    var noTowerFound: Boolean = true
    var scanReceiverRegistered: Boolean = false
    // Posts the delayed showing of scan results
    private val handler = Handler()

    /**
     * The tower is recognised by exact SSID match, and setup joins it with this pair of
     * credentials.
     */
    val PREDEFINED_SSID: String = "MHT"
    val PREDEFINED_PASS: String = "12345678"
    /**
     * Comes from the "tower_token" argument and is sent with every setupTower request.
     */
    var towerToken: String = ""

    /**
     * Views must be bound before playGif and onClick run, because both dereference them with !!,
     * and wifiManager must be set before setup uses it; the !! on arguments throws if the fragment
     * has no arguments.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = R.layout.configure_fragment
        val view: View = inflater!!.inflate(layoutId, container, false)

        super.onCreateView(inflater, container, savedInstanceState)
        UserTrackingService.trackConfigurationOpen(3)

        lvListOfWifis = view.findViewById(R.id.lvListOfWifis)
        btnRescan = view.findViewById(R.id.btnRescan)

        llLoader = view.findViewById(R.id.llLoader)
        gifView1 = view.findViewById(R.id.gif1)
        tvLoaderMessage = view.findViewById(R.id.tvLoaderMessage)

        tvError = view.findViewById(R.id.tvError)

        btnRescan!!.setOnClickListener(this)
        // Starts over the still empty list; updateWifi replaces this adapter once scan results are
        // shown.
        lvListOfWifis!!.adapter = WifiAdapter(context, arrayWifi)
        lvListOfWifis!!.onItemClickListener = this
        wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        towerToken = arguments!!.getString("tower_token")

        playGif(true)
        // Joining the tower network starts before the first scan, so the tower can be reached
        // later when beSure checks the connection.
        setup(PREDEFINED_SSID, PREDEFINED_PASS)
        // Runs the first scan directly, as if the rescan button had been pressed.
        onClick(btnRescan!!)

        return view
    }

    override fun onClick(v: View?) {
        // Rescan button
        scanWifiNetworks()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position indexes the list shown. A rescan's new arrayWifi replaces it only once its results
        // are shown.
        val ssid: String = (parent!!.getItemAtPosition(position) as ScanResult).SSID
        Log.d(TAG, "Selected: " + ssid)
        showPasswordPopup(ssid)
    }

    /**
     * true shows the loader panel and starts the animation; false pauses it and hides the panel.
     */
    private fun playGif(play: Boolean) {
        if (play) {
            llLoader!!.visibility = View.VISIBLE
            gifView1!!.setGifResource(R.drawable.loader_1_gif)
            gifView1!!.play()
        } else {
            gifView1!!.pause()
            llLoader!!.visibility = View.GONE
        }
    }

    /**
     * The receiver is registered before startScan so the results broadcast cannot arrive unheard.
     */
    private fun scanWifiNetworks() {
        noTowerFound = true
        llLoader!!.visibility = View.VISIBLE
        context.registerReceiver(mWifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        scanReceiverRegistered = true
        wifiManager!!.startScan()
        // The adapter on screen keeps the previous list, so old results stay visible until
        // updateWifi shows the new ones.
        arrayWifi = ArrayList<ScanResult>()
        Log.d(TAG, "scanWifiNetworks")
    }

    var mWifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Reads the latest results from WifiManager; the broadcast intent itself carries
                // no list here.
                var mScanResults: List<ScanResult> = wifiManager!!.scanResults
                // Each broadcast carries the whole latest scan, so the list is filled anew from it.
                arrayWifi.clear()

                for (wifi in mScanResults) {
                    // The match is exact, so a network named "MHT" is flagged as the tower while
                    // "MHT-2" is not and goes into the list.
                    if (wifi.SSID.contentEquals(PREDEFINED_SSID)) {
                        UserTrackingService.trackConfigurationData("MHT Tower detected...")
                        tvLoaderMessage!!.setText("MHT Tower detected...")
                        noTowerFound = false
                    }
                    // Networks with a blank or null SSID, such as hidden ones, are never listed.
                    if (!wifi.SSID.isNullOrBlank()) {
                        // The tower itself is not listed
                        if (!wifi.SSID.contentEquals(PREDEFINED_SSID)) {
                            arrayWifi.add(wifi)
                            // This tracking call fires once for every network that is listed.
                            UserTrackingService.trackConfigurationData("MHT Tower not detected...")
                        }
                    }
                }

                // Each broadcast restarts the 5000 ms countdown in updateWifi.
                updateWifi(arrayWifi)
            }
        }
    }

    /**
     * Shows the chosen SSID in a custom dialog; only the Save button's handler reads the password
     * and closes the dialog.
     */
    private fun showPasswordPopup(ssid: String) {
        var builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val customView = layoutInflater.inflate(R.layout.custom_popup_dialog, null)

        val tvSsid: TextView = customView.findViewById(R.id.tvSsid)
        val etPass: EditText = customView.findViewById(R.id.etWifiPassword)
        val btnSave: Button = customView.findViewById(R.id.btnSave)

        tvSsid.setText(ssid)

        // Overwritten with the typed text when Save is pressed.
        var pass: String = "-"

        builder.setView(customView)
        // show() returns the dialog so the Save handler can cancel it.
        var alert: AlertDialog = builder.show()
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The loader shows again while the connection check and the request run.
                playGif(true)

                pass = etPass.text.toString()
                Log.d(TAG, "Config: " + ssid)
                alert.cancel()

                beSure(ssid, pass)
            }

        })
    }

    private fun updateWifi(arrayWifi: ArrayList<ScanResult>) {
        // Results are shown 5000 ms after the latest broadcast. The receiver stays registered until
        // then; a showing still pending from an earlier broadcast is dropped, so it is unregistered once.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            activity.runOnUiThread {
                // A new adapter is built for each showing, over the list that was passed in.
                wifiAdapter = WifiAdapter(context, arrayWifi)
                wifiAdapter!!.notifyDataSetChanged()
                lvListOfWifis!!.adapter = wifiAdapter

                context.unregisterReceiver(mWifiScanReceiver)
                scanReceiverRegistered = false

                llLoader!!.visibility = View.GONE

                // When no result matched the tower SSID, the error text stays visible below the
                // list.
                if (noTowerFound) {
                    tvError!!.visibility = View.VISIBLE
                    tvError!!.text = "No MHT Tower detected"
                } else {
                    tvError!!.visibility = View.GONE
                }
            }
        }, 5000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen drops a scan whose results are not shown yet, with its receiver.
        handler.removeCallbacksAndMessages(null)
        if (scanReceiverRegistered) context.unregisterReceiver(mWifiScanReceiver)
        scanReceiverRegistered = false
    }

    /**
     * WifiConfiguration expects ASCII SSIDs and keys wrapped in double quotes, so "MHT" is stored
     * as "\"MHT\""; the network is set up as WPA2 (RSN) with a pre-shared key, accepting TKIP or
     * CCMP.
     */
    private fun setup(ssid: String, password: String) {
        conf.SSID = "\"" + ssid + "\""
        conf.preSharedKey = "\"" + password + "\""
        conf.status = WifiConfiguration.Status.ENABLED
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN)

        wifiManager!!.updateNetwork(conf)

        // addNetwork returns -1 on failure, and then no connection attempt is made.
        var netId: Int = wifiManager!!.addNetwork(conf)
        if (netId != -1) {
            // enableNetwork with true disables the other saved networks, so after reconnect the
            // device tries only the tower network.
            wifiManager!!.disconnect()
            wifiManager!!.enableNetwork(netId, true)
            wifiManager!!.reconnect()
        }
    }

    /**
     * Sends the credentials only when the device is still on the tower network, for example
     * "\"MHT\"" becomes "MHT" once the quotes are stripped and matches. Otherwise it shows an
     * error and stops the loader.
     */
    private fun beSure(ssid: String, password: String) {
        var current: String? = getCurrentSsid()
        Log.d(TAG, "Current SSID: " + current)
        if (current!!.replace("\"", "").contentEquals(PREDEFINED_SSID)) {
            UserTrackingService.trackConfigurationData("We are connected to MHT device, update setup. " + ssid)
            tvLoaderMessage!!.setText("Just a few moments...")

            // Waits 3000 ms, then runs setupTower on the UI thread; nothing runs if the fragment
            // no longer has an activity.
            Handler().postDelayed({
                activity?.runOnUiThread {
                    setupTower(ssid, password)
                }
            }, 3000)
        } else {
            Log.d(TAG, "We are not connected to MHT device :-(")
            tvError!!.text = "Can't communicate with the MHT Tower. :-("
            UserTrackingService.trackConfigurationData(tvError!!.text.toString())
            playGif(false)
        }
    }

    /**
     * Returns the active network's extra info, which for Wi-Fi holds the quoted SSID, or "n/a"
     * when there is no active network or no extra info; it never returns null, and "n/a" fails the
     * check in beSure.
     */
    fun getCurrentSsid(): String? {
        var ssid: String? = null
        val connManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.extraInfo != null) {
            ssid = networkInfo.extraInfo
            return ssid
        }

        ssid = "n/a"
        return ssid
    }

    fun setupTower(ssid: String, password: String) {
        Log.d("Tower_token", "Setting up tower")
        // The request runs on the io scheduler. Both the success and error callbacks switch to the
        // UI thread, drop the tower network and finish the activity, unless the screen has gone.
        Constants.appApiManager.setupTower(ssid, password, towerToken)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Success path: drops the tower network, shows a toast and closes the hosting
                    // activity.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            Log.d(TAG, "Configuration: done")
                            disconnectFromMht()
                            Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show()
                            activity.finish()
                        }
                    })
                }, {
                    // Error path: ends the same way as success, removing the current network and
                    // finishing the activity.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            Log.d(TAG, "Configuration: eDone")
                            Toast.makeText(context, "Configuration success", Toast.LENGTH_SHORT).show()
                            disconnectFromMht()
                            activity.finish()
                        }
                    })
                })
    }

    /**
     * Removes whichever network is currently connected, found through its network id, which is
     * expected to be the tower network at this point; saveConfiguration keeps the removal stored.
     */
    fun disconnectFromMht() {
        val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val netId: Int = wifiManager.getConnectionInfo().getNetworkId()
        wifiManager.removeNetwork(netId)
        wifiManager.saveConfiguration()
    }
}
