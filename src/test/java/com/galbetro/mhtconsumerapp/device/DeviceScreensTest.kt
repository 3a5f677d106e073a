/*
 * Exercises the device screen for each kind of device against the test server. open logs in,
 * starts GeneralDeviceActivity with a device id and type, and waits until the first load has
 * hidden tvSync. The tests read what the screen shows, tap its controls, and check the device
 * records that the server holds after each action, rename, refresh, delete, rotation or early
 * leave.
 */
package com.galbetro.mhtconsumerapp.device

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.device.AddNewDeviceActivity
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DeviceScreensTest : AppTest() {

    private fun open(id: Int, type: Int): GeneralDeviceActivity {
        login()
        val intent = Intent(app, GeneralDeviceActivity::class.java).putExtra("DEVICE_ID", id).putExtra("DEVICE_TYPE", type)
        val activity = launch(GeneralDeviceActivity::class.java, intent)
        // tvSync is hidden once the device has loaded, and settle then lets any repeated request
        // finish.
        waitFor("loaded") { activity.findViewById<View>(R.id.tvSync)?.visibility == View.GONE }
        settle()
        return activity
    }

    /**
     * The device's info object on the server, which the tests read and change directly.
     */
    private fun info(id: Int) = server.device(id).getAsJsonObject("info")

    private fun icon(activity: GeneralDeviceActivity, id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    private fun rename(activity: GeneralDeviceActivity, name: String) {
        click(activity, R.id.btnEdit)
        type(activity, R.id.etDeviceName, name)
        click(activity, R.id.btnSave)
        // The save button is hidden again once the rename has been saved.
        waitFor("renamed") { activity.findViewById<View>(R.id.btnSave).visibility == View.GONE }
    }

    private fun delete(activity: GeneralDeviceActivity) {
        click(activity, R.id.btnDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("screen closed") { activity.isFinishing }
    }

    @Test
    fun sttScreenShowsItsReadingsAndSendsActions() {
        val activity = open(11, 1)
        assertEquals("Bathroom STT", text(activity, R.id.etDeviceName))
        assertEquals("Valve blocked", text(activity, R.id.tvErrorOrWarningMessage))
        // The readings are waited for on their own, as they may appear after the first load.
        waitFor("info") { text(activity, R.id.tvSttTopLevel) == "Battery: 82" }
        assertEquals("Measuring: 55", text(activity, R.id.tvSttBottomLevel))
        assertEquals("Valve is ON", text(activity, R.id.tvSttBowlLevel))
        assertEquals(R.drawable.shape_status_green, icon(activity, R.id.ivSttTopLevel))
        assertEquals(R.drawable.shape_status_orange, icon(activity, R.id.ivSttBottomLevel))

        click(activity, R.id.btnTurnOff)
        // Done when the server has the valve off and the screen has hidden its sync text again.
        waitFor("turned off") { info(11).get("valve_state").asString == "0" && activity.findViewById<View>(R.id.tvSync).visibility == View.GONE }

        rename(activity, "Guest bathroom")
        assertEquals("Guest bathroom", server.device(11).get("name").asString)

        // Changed on the server only, so the screen shows the new name only after it reloads.
        server.device(11).addProperty("name", "Renamed elsewhere")
        val refresh = activity.findViewById<View>(R.id.ivRefresh)
        fun touch(action: Int) = refresh.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))
        // Pressing the refresh icon down does not reload; the name is still the local one after
        // the server goes quiet.
        touch(MotionEvent.ACTION_DOWN)
        settle()
        assertEquals("Guest bathroom", text(activity, R.id.etDeviceName))
        // Lifting the finger reloads the device and shows the name set on the server.
        touch(MotionEvent.ACTION_UP)
        waitFor("refreshed") { text(activity, R.id.etDeviceName) == "Renamed elsewhere" }

        delete(activity)
        assertNull(server.device(11))
    }

    @Test
    fun failedActionShowsTheErrorText() {
        val activity = open(11, 1)
        // After reset the action request fails, and tvSync shows the setting error.
        server.reset()
        click(activity, R.id.btnTurnOn)
        waitFor("error") { text(activity, R.id.tvSync) == activity.getString(R.string.error_while_setting_data) }
    }

    @Test
    fun rotatingKeepsOneDeviceViewAndLeavingBeforeAReplyDoesNotCrash() {
        // After a recreate the frame holds one device view, not a second one added from the saved
        // state.
        val stt = recreate(open(11, 1))
        waitFor("reloaded") { text(stt, R.id.etDeviceName) == "Bathroom STT" }
        settle()
        assertEquals(1, stt.findViewById<ViewGroup>(R.id.general_device_frame_layout).childCount)
        // Replies that come back after the screen is destroyed must not crash the test.
        leaveBeforeReply(stt) { click(stt, R.id.btnTurnOn) }

        val airCondition = open(12, 2)
        leaveBeforeReply(airCondition) { click(airCondition, R.id.btnCooling) }
    }

    @Test
    fun unregisteredDeviceSendsTheUserToCompleteItAndLowReadingsShowRed() {
        // Device 13 is not registered, so opening it asks for AddNewDeviceActivity with its serial
        // and id, while its readings still load.
        val activity = open(13, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AddNewDeviceActivity::class.java.name, intent.component!!.className)
        assertEquals("STT-1002", intent.getStringExtra(Constants.SERIAL))
        assertEquals(13, intent.getIntExtra("DEVICE_ID", 0))
        waitFor("info") { text(activity, R.id.tvSttBowlLevel) == "Valve is OFF" }
        assertEquals(R.drawable.shape_status_red, icon(activity, R.id.ivSttTopLevel))
        assertEquals(R.drawable.shape_status_orange, icon(activity, R.id.ivSttBowlLevel))
    }

    @Test
    fun airConditionScreenShowsItsReadingsAndSendsActions() {
        val activity = open(12, 2)
        waitFor("info") { text(activity, R.id.tvHumidity) == "45\nHumidity" }
        assertEquals("1013\nPressure", text(activity, R.id.tvPessure))
        // The heating bar shows the temperature because the server has heating on.
        assertEquals(22, activity.findViewById<SeekBar>(R.id.seekBarHeating).progress)
        assertEquals(1, info(12).get("heat_state").asInt)
        assertEquals(true, activity.findViewById<Switch>(R.id.sFan).isChecked)

        click(activity, R.id.btnCooling)
        // Choosing cooling turns heating off on the server in the same step.
        waitFor("cool") { info(12).get("cool_state").asInt == 1 && info(12).get("heat_state").asInt == 0 }
        // The bar value is sent when the temperature text is tapped.
        activity.findViewById<SeekBar>(R.id.seekBarCooling).progress = 18
        click(activity, R.id.tvTemp)
        waitFor("temperature") { info(12).get("temperature").asInt == 18 }
        // Switching the fan off is sent without any further tap.
        activity.findViewById<Switch>(R.id.sFan).isChecked = false
        waitFor("fan off") { info(12).get("fan_state").asInt == 0 }
        click(activity, R.id.btnTurnOff)
        waitFor("off") { info(12).get("power_state")?.asInt == 0 }

        rename(activity, "Bedroom AC")
        assertEquals("Bedroom AC", server.device(12).get("name").asString)
        delete(activity)
        assertNull(server.device(12))
    }

    @Test
    fun openingTheAirConditionScreenSendsNoAction() {
        // The server is set to cooling before opening, so loading that state into the screen's
        // controls must not send a mode change back.
        info(12).addProperty("heat_state", 0)
        info(12).addProperty("cool_state", 1)
        val activity = open(12, 2)
        waitFor("info") { activity.findViewById<SeekBar>(R.id.seekBarCooling).progress == 22 }
        assertEquals(0, info(12).get("heat_state").asInt)
        assertEquals(1, info(12).get("cool_state").asInt)
    }

    @Test
    fun towerScreenShowsItsNameAndLastWarningAndIsRenamedAndDeleted() {
        // Id 1 with type 999 opens the tower screen.
        val activity = open(1, 999)
        assertEquals("Home tower", text(activity, R.id.etDeviceName))
        assertEquals("Tower signal is weak", text(activity, R.id.tvErrorOrWarningMessage))
        assertEquals(R.drawable.shape_status_orange,
                shadowOf(activity.findViewById<View>(R.id.tvErrorOrWarningMessage).background).createdFromResId)

        rename(activity, "Main tower")
        assertEquals("Main tower", server.cpu(1).get("name").asString)
        delete(activity)
        assertNull(server.cpu(1))
        // Deleting the tower leaves its device on the server with cpu_id set to null.
        assertEquals(true, server.device(11).get("cpu_id").isJsonNull)
    }
}
