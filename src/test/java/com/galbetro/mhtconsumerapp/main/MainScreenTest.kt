/*
 * Robolectric tests of the screen that login() opens: the tower list and its device grids, taps
 * that start the device screen, the blocked and payment-warning texts, failed loads, the
 * terms-of-use gate, logging out, the messages tab and the options tab. Rows are read by asking
 * each adapter for views directly, and the results are checked against the server fake and the
 * Realm store. Customer fields on the server are changed before dashboard() or before a reload
 * through btnDashboard, so the screen reads the changed values.
 */
package com.galbetro.mhtconsumerapp.main

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.view.act.MainActivity
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import com.galbetro.mhtconsumerapp.view.custom.NonScrollableGridView
import com.google.gson.JsonObject
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    /**
     * Asks the adapter for every row with no view to recycle, so each row is a fresh view whether
     * or not the ListView has laid it out; row 0 is the first tower.
     */
    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<ListView>(R.id.lvDevices)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /**
     * Gives the MainActivity that login() returns.
     */
    private fun dashboard() = login()

    /** The status colour or icon an ImageView shows: its background, with nothing drawn over it. */
    private fun background(view: ImageView): Int {
        // Only a transparent ColorDrawable passes; a null drawable or any other image fails the
        // assertion, so a status set as the image cannot pass unnoticed.
        assertTrue("drawn over its background", (view.drawable as? ColorDrawable)?.color == Color.TRANSPARENT)
        // createdFromResId is the drawable resource the background was inflated from, which
        // callers compare with R.drawable ids.
        return shadowOf(view.background).createdFromResId
    }

    /**
     * Robolectric removes each start it hands out, so a second call returns the start made by the
     * next click.
     */
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun dashboardShowsTowersWithTheirDevicesAndOpensThem() {
        val activity = dashboard()
        val rows = rows(activity)
        // The fixture has two towers: the home tower with a warning, and a second one whose status
        // is green.
        assertEquals(2, rows.size)
        val home = rows[0]
        assertEquals("#MHT-0001", (home.findViewById<TextView>(R.id.tvCpuSerialNumber)).text.toString())
        assertEquals("Home tower", (home.findViewById<TextView>(R.id.tvCpuName)).text.toString())
        assertEquals("Tower signal is weak", (home.findViewById<TextView>(R.id.tvWarningOrError)).text.toString())
        assertEquals(R.drawable.shape_status_orange, background(home.findViewById(R.id.ivStatus)))
        assertEquals(R.drawable.shape_status_green, background(rows[1].findViewById(R.id.ivStatus)))

        val grid = home.findViewById<NonScrollableGridView>(R.id.gridDevice)
        val device = grid.adapter.getView(0, null, grid)
        assertEquals("Bathroom STT", device.findViewById<TextView>(R.id.tvTowerName).text.toString())
        assertEquals(R.drawable.ic_toalet, background(device.findViewById(R.id.ivImage)))
        assertEquals(R.drawable.shape_status_red, background(device.findViewById(R.id.ivDeviceStatus)))
        val garden = rows[1].findViewById<NonScrollableGridView>(R.id.gridDevice)
        val airCondition = garden.adapter.getView(0, null, garden)
        assertEquals(R.drawable.ic_ac_register, background(airCondition.findViewById(R.id.ivImage)))
        assertEquals(R.drawable.shape_status_orange, background(airCondition.findViewById(R.id.ivDeviceStatus)))

        // Tapping a device's root view starts GeneralDeviceActivity with that device's id and
        // type, here 11 and 1.
        device.findViewById<View>(R.id.llRoot).performClick()
        var intent = startedIntent()
        assertEquals(GeneralDeviceActivity::class.java.name, intent.component!!.className)
        assertEquals(11, intent.getIntExtra("DEVICE_ID", 0))
        assertEquals(1, intent.getIntExtra("DEVICE_TYPE", 0))

        // The tower's open-in-new control also starts an activity, with the tower's id 1 and type
        // 999 in the same extras a device uses.
        home.findViewById<View>(R.id.tvCpuOpenInNew).performClick()
        intent = startedIntent()
        assertEquals(1, intent.getIntExtra("DEVICE_ID", 0))
        assertEquals(999, intent.getIntExtra("DEVICE_TYPE", 0))
    }

    @Test
    fun blockedAccountAndPaymentWarningShowInPlaceOfTheSyncText() {
        // The flag is set before the dashboard loads, so the first customer fetch already carries
        // it.
        server.customer(EMAIL).addProperty("is_blocked", true)
        var activity = dashboard()
        // waitFor is used because the text only changes after the customer data has been loaded.
        waitFor("blocked") { text(activity, R.id.tvSync) == "This account is blocked!" }
        val grid = rows(activity)[0].findViewById<NonScrollableGridView>(R.id.gridDevice)
        // While the account is blocked, a device tap starts nothing and shows the blocked text as
        // a toast instead.
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.llRoot).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("This account is blocked!", ShadowToast.getTextOfLatestToast())

        // Exit logs out, so the next dashboard() logs in again and reads the changed customer
        // fields.
        click(activity, R.id.ivExit)
        server.customer(EMAIL).addProperty("is_blocked", false)
        server.customer(EMAIL).addProperty("payment_warning", "Your payment is late")
        activity = dashboard()
        waitFor("warning") { text(activity, R.id.tvSync) == "Your payment is late" }
    }

    @Test
    fun failedLoadSaysSo() {
        val activity = dashboard()
        // A JSON object where the other test sends a string makes the customer reply unreadable,
        // and the screen must report this as a load error.
        server.customer(EMAIL).add("payment_warning", JsonObject())
        // Calling onClick with the dashboard button reloads the data without a real tap.
        activity.onClick(activity.btnDashboard)
        waitFor("customer info error") { text(activity, R.id.tvSync) == activity.getString(R.string.error_while_loading_data) }
        settle()
        // The refresh spinner must be stopped after a failed load as well.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing)

        // After server.reset() the reload must also end in the same error text.
        server.reset()
        activity.onClick(activity.btnDashboard)
        waitFor("error") { text(activity, R.id.tvSync) == activity.getString(R.string.error_while_loading_data) }
    }

    @Test
    fun acceptingTheTermsMarksThemReadAndReturnsToTheDashboard() {
        val activity = dashboard()
        // Until the user makes a choice, the terms panel replaces the dashboard: rlToc is visible
        // and rlMainContent is gone.
        waitFor("terms") { activity.findViewById<View>(R.id.rlToc).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlMainContent).visibility)
        assertTrue(text(activity, R.id.tvToc).startsWith("Terms of use"))

        click(activity, R.id.btnTocOk)
        waitFor("terms accepted") { activity.findViewById<View>(R.id.rlToc).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlMainContent).visibility)
        // Accepting must leave terms_of_use empty on the server, which is how this test sees the
        // terms marked as read.
        assertEquals("", server.customer(EMAIL).get("terms_of_use").asString)
    }

    @Test
    fun decliningTheTermsLogsOut() {
        val activity = dashboard()
        waitFor("terms") { activity.findViewById<View>(R.id.rlToc).visibility == View.VISIBLE }
        click(activity, R.id.btnTocCancel)
        assertLoggedOut(activity)
    }

    @Test
    fun exitIconLogsOut() {
        val activity = dashboard()
        click(activity, R.id.ivExit)
        assertLoggedOut(activity)
    }

    /**
     * Logging out must finish the activity and remove the stored login and every MhtCpuData row
     * from Realm.
     */
    private fun assertLoggedOut(activity: MainActivity) {
        assertTrue(activity.isFinishing)
        val realm = Realm.getDefaultInstance()
        assertNull(realm.where(UserLoginDataResponse::class.java).findFirst())
        assertTrue(realm.where(MhtCpuData::class.java).findAll().isEmpty())
        realm.close()
        // A LoginActivity started now must not forward anywhere; LoginTest shows that it does
        // forward while a token is stored.
        assertNull(shadowOf(launch(LoginActivity::class.java)).nextStartedActivity)
    }

    @Test
    fun messagesListEveryDeviceErrorWithItsDevice() {
        val activity = dashboard()
        click(activity, R.id.btnMessages)
        // The selected tab is marked by a colour filter on its button, and the dashboard button
        // loses its filter.
        assertNotNull(activity.findViewById<ImageButton>(R.id.btnMessages).colorFilter)
        assertNull(activity.findViewById<ImageButton>(R.id.btnDashboard).colorFilter)
        assertEquals(activity.getString(R.string.messages_caps), text(activity, R.id.tvToolbarTitle))
        // findViewById can give null until the messages page is inflated, so the safe calls keep
        // the poll from throwing while it waits for three entries.
        waitFor("messages") { activity.findViewById<ListView>(R.id.lvErrorDeviceList)?.adapter?.count == 3 }

        val list = activity.findViewById<ListView>(R.id.lvErrorDeviceList)
        val row = list.adapter.getView(1, null, list)
        // A row joins the device name with its id, the error number with its name, and the kind
        // with the detail; red marks an error and orange a warning, as row 2 shows.
        assertEquals("Bathroom STT (#11)", row.findViewById<TextView>(R.id.tvDeviceIdAndName).text.toString())
        assertEquals("12: Valve", row.findViewById<TextView>(R.id.tvErrorName).text.toString())
        assertEquals("Error: Valve blocked", row.findViewById<TextView>(R.id.tvMoreErrorInfo).text.toString())
        assertEquals(R.drawable.shape_status_red, background(row.findViewById(R.id.ivStatus)))
        val warning = list.adapter.getView(2, null, list)
        assertEquals("Living room AC (#12)", warning.findViewById<TextView>(R.id.tvDeviceIdAndName).text.toString())
        assertEquals(R.drawable.shape_status_orange, background(warning.findViewById(R.id.ivStatus)))
    }

    @Test
    fun optionsShowTheSupportNumberAndVersionAndOpenEachScreen() {
        val activity = dashboard()
        click(activity, R.id.btnOptions)
        waitFor("support number") { activity.findViewById<TextView>(R.id.tvSupportNumber)?.text.toString() == "#5551234" }
        assertEquals("1.0 (#1)", text(activity, R.id.tvAppVersion))

        // Each options button is mapped to the activity class it must start, relative to
        // com.galbetro.mhtconsumerapp.view.act.
        val screens = mapOf(R.id.btnUserProfile to "user.RegisterActivity", R.id.btnUserChangeEmail to "user.ChangePassActivity",
                R.id.btnAddNewDevice to "device.AddNewDeviceActivity", R.id.btnMyDevices to "device.MyNotConnectedDevicesActivity",
                R.id.btnConfigureDevice to "CpuSetup")
        // The token stored at login, which each of these screens must receive as the AUTH extra.
        val token = Realm.getDefaultInstance().where(UserLoginDataResponse::class.java).findFirst()!!.access_token
        for ((button, screen) in screens) {
            click(activity, button)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals("com.galbetro.mhtconsumerapp.view.act.$screen", intent.component!!.className)
            assertEquals(token, intent.getStringExtra("AUTH"))
        }
    }
}
