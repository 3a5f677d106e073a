/*
 * Covers three flows, all checked against the records on the test server: adding a device through
 * the options, completing an unregistered device from its screen, and the list of devices without
 * a tower with its refresh, refresh error and back button.
 */
package com.galbetro.mhtconsumerapp.device

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.device.AddNewDeviceActivity
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import com.galbetro.mhtconsumerapp.view.act.device.MyNotConnectedDevicesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DevicesTest : AppTest() {

    @Test
    fun newDeviceIsAddedWithItsSerialUpperCased() {
        val activity = follow(option(R.id.btnAddNewDevice), AddNewDeviceActivity::class.java)
        val before = server.all("devices").size()
        // With every field empty the form is refused with a toast, and after the server goes quiet
        // no device has been added.
        click(activity, R.id.btnAddNewDevice)
        assertEquals("Incorrect data", ShadowToast.getTextOfLatestToast())
        settle()
        assertEquals(before, server.all("devices").size())

        type(activity, R.id.etDeviceName, "Office AC")
        // Typed in lower case but stored as AC-3001.
        type(activity, R.id.etDeviceSerialNumber, "ac-3001")
        type(activity, R.id.etDeviceBuyingLocation, "Lund")
        // Month index 10 is shown as 11, since the picker counts months from zero.
        pickDate(activity, R.id.etDeviceBuyDate, 2025, 10, 2, "2025/11/02")
        click(activity, R.id.btnAddNewDevice)
        waitFor("added") { activity.isFinishing }
        assertEquals("Added", ShadowToast.getTextOfLatestToast())

        val device = server.all("devices").map { it.asJsonObject }.single { it.get("serial_number").asString == "AC-3001" }
        assertEquals("Office AC", device.get("name").asString)
        assertEquals("2025/11/02", device.get("when_bought").asString)
        // The record also gets type 2, although no type was typed into the form.
        assertEquals(2, device.get("type").asInt)
    }

    @Test
    fun unregisteredDeviceIsCompletedInPlace() {
        login()
        val intent = Intent(app, GeneralDeviceActivity::class.java).putExtra("DEVICE_ID", 13).putExtra("DEVICE_TYPE", 1)
        val deviceScreen = launch(GeneralDeviceActivity::class.java, intent)
        // Device 13 is unregistered, so its screen starts the form to complete it.
        waitFor("device") { shadowOf(deviceScreen).peekNextStartedActivity() != null }
        val activity = follow(deviceScreen, AddNewDeviceActivity::class.java)
        // The form opens with the device's serial already filled in.
        assertEquals("STT-1002", text(activity, R.id.etDeviceSerialNumber))

        type(activity, R.id.etDeviceName, "Cellar STT")
        // Only the name is typed; the server's device 13 is updated and marked registered, not
        // added anew.
        click(activity, R.id.btnAddNewDevice)
        waitFor("updated") { activity.isFinishing }
        assertEquals("Cellar STT", server.device(13).get("name").asString)
        assertEquals(true, server.device(13).get("is_registered").asBoolean)
    }

    @Test
    fun devicesWithoutATowerAreListedAndRefreshed() {
        val activity = follow(option(R.id.btnMyDevices), MyNotConnectedDevicesActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.lvNotConnectedDevices)
        // At first only device 13 has no tower.
        waitFor("list") { list.adapter?.count == 1 }
        fun row(index: Int) = list.adapter.getView(index, null, list)
        val row = row(0)
        assertEquals("STT (#13)", row.findViewById<TextView>(R.id.tvDeviceIdAndType).text.toString())
        assertEquals("Spare STT", row.findViewById<TextView>(R.id.tvDeviceName).text.toString())
        // The row's picture for an STT device.
        assertEquals(R.drawable.ic_toalet, shadowOf(row.findViewById<ImageView>(R.id.ivDevice).background).createdFromResId)

        // Unlinking device 12 on the server makes it appear on the next refresh.
        server.device(12).add("cpu_id", com.google.gson.JsonNull.INSTANCE)
        activity.onRefresh()
        waitFor("refreshed") { list.adapter?.count == 2 }
        assertEquals("AC (#12)", row(0).findViewById<TextView>(R.id.tvDeviceIdAndType).text.toString())
        assertEquals("STT (#13)", row(1).findViewById<TextView>(R.id.tvDeviceIdAndType).text.toString())

        // After reset the refresh request fails, which shows the adding error toast and stops the
        // spinner.
        server.reset()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swipe.isRefreshing = true
        activity.onRefresh()
        waitFor("error") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_while_adding_device) }
        assertFalse(swipe.isRefreshing)

        // The back icon closes the screen.
        click(activity, R.id.ivBack)
        assertTrue(activity.isFinishing)
    }
}
