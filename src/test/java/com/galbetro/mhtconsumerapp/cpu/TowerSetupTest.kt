/*
 * Runs tower setup end to end against the test server. The helpers build on each other: opening
 * CpuSetup through the options with chosen Wi-Fi scan results, filling and sending the tower form,
 * waiting for the scanned networks, and picking one with a password while the phone is on a given
 * network. The tests then check the screen's messages and the tower record the server holds.
 */
package com.galbetro.mhtconsumerapp.cpu

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.CpuSetup
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class TowerSetupTest : AppTest() {

    /** Opens the setup from the options, with the Wi-Fi networks the phone sees. */
    private fun open(networks: List<String>): CpuSetup {
        // option logs in and taps the configure button; follow then starts CpuSetup with the
        // intent that carries the login token.
        val activity = follow(option(R.id.btnConfigureDevice), CpuSetup::class.java)
        val wifi = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(networks.map { ScanResult().apply { SSID = it } })
        // The form exists only once the tower token has come back and a fragment is shown.
        waitFor("tower form") { activity.findViewById<View>(R.id.etRegisterTowerName) != null }
        return activity
    }

    /**
     * The form is typed in lower case, so finding the record under MHT-0009 shows that the app
     * upper-cases the serial; the result is null when no record, or more than one, matches.
     */
    private fun newTower(): JsonObject? = server.all("cpus").map { it.asJsonObject }.singleOrNull { it.get("serial_number").asString == "MHT-0009" }

    private fun fillForm(activity: CpuSetup) {
        type(activity, R.id.etRegisterTowerName, "Attic tower")
        type(activity, R.id.etRegisterTowerSerialNumber, "mht-0009")
        type(activity, R.id.etRegisterTowerWhereBought, "Lund")
        // The picker counts months from zero, so month 5 is shown as 06.
        pickDate(activity, R.id.etRegisterTowerWhenBought, 2025, 5, 1, "2025/06/01")
    }

    /** Fills the tower form, continues, and waits for the network list, where the first scan is running. */
    private fun register(activity: CpuSetup) {
        fillForm(activity)
        click(activity, R.id.btnClose)
        waitFor("network list") { activity.findViewById<View>(R.id.lvListOfWifis) != null }
    }

    /** Registers the tower and waits for the scanned networks to be listed. */
    private fun registerAndScan(activity: CpuSetup): ListView {
        register(activity)
        // Moves the main looper's clock on six seconds, so delayed work that the screen posted for
        // the scan runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("Attic tower", newTower()!!.get("name").asString)
        return activity.findViewById(R.id.lvListOfWifis)
    }

    /** The phone is on the network currentSsid when the user picks a network and gives its password. */
    private fun pick(list: ListView, position: Int, password: String, currentSsid: String) {
        val network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        shadowOf(network).setExtraInfo("\"$currentSsid\"")
        shadowOf(list.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(network)
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etWifiPassword).setText(password)
        dialog.findViewById<View>(R.id.btnSave).performClick()
        // Lets the delayed steps after saving the password run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    private fun names(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tvWifiName).text.toString()
    }

    @Test
    fun towerIsRegisteredAndGetsTheHomeNetwork() {
        val activity = open(listOf("MHT", "HomeNet", "Neighbour"))
        val list = registerAndScan(activity)
        // The tower's own MHT network is left out of the list of home networks.
        assertEquals(listOf("HomeNet", "Neighbour"), names(list))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvError).visibility)

        // The phone is on the MHT network here, so the tower can be reached.
        pick(list, 0, "home+pass 1", "MHT")
        waitFor("configured") { activity.isFinishing }
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertEquals("HomeNet", newTower()!!.get("wifi_ssid").asString)
        // The plus sign and the space come through unchanged in the stored password.
        assertEquals("home+pass 1", newTower()!!.get("wifi_pass").asString)
    }

    @Test
    fun rescanningTwiceListsEachNetworkOnceAndAPickTakesTheNetworkShown() {
        val activity = open(listOf("MHT", "HomeNet", "Neighbour"))
        val list = registerAndScan(activity)
        // Two quick rescans must not add duplicate rows, and the row tapped must open the network
        // it shows.
        click(activity, R.id.btnRescan)
        click(activity, R.id.btnRescan)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("HomeNet", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvSsid).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("HomeNet", "Neighbour"), names(list))
        // The loader is hidden once the rescans are done.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llLoader).visibility)
    }

    @Test
    fun leavingBeforeTheNetworksAreListedDropsTheScan() {
        val activity = open(listOf("MHT", "HomeNet"))
        register(activity)
        leave(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // No scan-results receiver is left registered after the screen is gone.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty())
    }

    @Test
    fun leavingBeforeTheTowerIsRegisteredDoesNotCrash() {
        val activity = open(listOf("MHT"))
        fillForm(activity)
        // The registration reply arrives only after the screen is destroyed, and the tower is
        // still created on the server.
        leaveBeforeReply(activity) { click(activity, R.id.btnClose) }
        assertEquals("Attic tower", newTower()!!.get("name").asString)
    }

    @Test
    fun noTowerInTheScanIsReported() {
        val activity = open(listOf("HomeNet"))
        val list = registerAndScan(activity)
        assertEquals(listOf("HomeNet"), names(list))
        assertEquals("No MHT Tower detected", text(activity, R.id.tvError))
    }

    @Test
    fun offTheTowerNetworkTheTowerCannotBeReached() {
        val activity = open(listOf("MHT", "HomeNet"))
        // On HomeNet the phone cannot reach the tower, so an error is shown, the screen stays open
        // and no network is stored.
        pick(registerAndScan(activity), 0, "home pass", "HomeNet")
        assertEquals("Can't communicate with the MHT Tower. :-(", text(activity, R.id.tvError))
        assertFalse(activity.isFinishing)
        assertNull(newTower()!!.get("wifi_ssid"))
    }

    @Test
    fun emptyFieldIsRefusedAndAFailedTokenLeaves() {
        val activity = open(listOf("MHT"))
        type(activity, R.id.etRegisterTowerName, "Attic tower")
        // Only the name is filled, so continuing is refused with a toast and no tower is sent;
        // settle gives any late request time to show up.
        click(activity, R.id.btnClose)
        assertEquals("Check fields!", ShadowToast.getTextOfLatestToast())
        settle()
        assertNull(newTower())

        // After reset, the tower token request made with the saved login fails, so the screen
        // closes with the loading error.
        server.reset()
        val again = launch(CpuSetup::class.java, activity.intent)
        waitFor("left") { again.isFinishing }
        assertEquals(again.getString(R.string.error_while_loading_data), ShadowToast.getTextOfLatestToast())
    }
}
