/*
 * Robolectric tests of sign-up, which runs in three steps on a single RegisterActivity: email and
 * password, then the profile, then a first device. credentials and profile each fill one step and
 * press its button, so a test can repeat a step after a refusal. The customer exists on the server
 * only once the device step is sent: a refused device leaves no customer, but leaving the screen
 * during that request still leaves the customer stored with its profile.
 */
package com.galbetro.mhtconsumerapp.user

import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RegisterTest : AppTest() {

    /**
     * Reaches sign-up the way a user does, through the login screen's register button.
     */
    private fun open(): RegisterActivity {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.btnRegister)
        return follow(login, RegisterActivity::class.java)
    }

    private fun credentials(activity: RegisterActivity, email: String, password: String, repeat: String) {
        type(activity, R.id.etRegisterEmail, email)
        type(activity, R.id.etRegisterPassword, password)
        type(activity, R.id.etRegisterPasswordRepeat, repeat)
        click(activity, R.id.btnNext)
        waitFor { true }
    }

    private fun profile(activity: RegisterActivity, firstName: String) {
        // Every field except the first name is fixed; an empty first name is how the tests make
        // this step fail.
        val fields = mapOf(R.id.etRegisterFirstName to firstName, R.id.etRegisterLastName to "Dahl",
                R.id.etRegisterPhoneNumber to "5550303", R.id.etRegisterAddress to "Park lane 3", R.id.etRegisterZip to "11100",
                R.id.etRegisterCity to "Stockholm", R.id.etCountry to "Sweden")
        fields.forEach { (id, value) -> type(activity, id, value) }
        click(activity, R.id.btnFinish)
        waitFor { true }
    }

    @Test
    fun newUserSignsUpAndCanLogIn() {
        val activity = open()
        credentials(activity, "cleo@example.com", "cleo-secret-3", "cleo-secret-3")
        // After valid credentials the button reads "continue", not the "finish" shown by the
        // profile editor.
        assertEquals(activity.getString(R.string.str_continue), text(activity, R.id.btnFinish))
        profile(activity, "Cleo")

        type(activity, R.id.etDeviceName, "Kitchen STT")
        type(activity, R.id.etDeviceSerialNumber, "STT-7001")
        type(activity, R.id.etDeviceBuyingLocation, "Stockholm")
        // pickDate is given 2025, 2 and 9, and the field must show "2025/03/09": the month index
        // starts at zero, as in Android's DatePicker.
        pickDate(activity, R.id.etDeviceBuyDate, 2025, 2, 9, "2025/03/09")
        click(activity, R.id.btnAddNewDevice)
        waitFor("sign-up") { activity.isFinishing }

        val customer = server.customer("cleo@example.com")
        assertEquals("Cleo", customer.getAsJsonObject("profile").get("first_name").asString)
        // Exactly one device must belong to the new customer, matched by customer_id against the
        // customer's id.
        val device = server.all("devices").map { it.asJsonObject }.single { it.get("customer_id") == customer.get("id") }
        assertEquals("2025/03/09", device.get("when_bought").asString)
        // The new account must then be able to log in with its password.
        login("cleo@example.com", "cleo-secret-3")
    }

    @Test
    fun leavingWhileSigningUpDoesNotCrash() {
        val activity = open()
        credentials(activity, "dan@example.com", "dan-secret-4", "dan-secret-4")
        profile(activity, "Dan")
        type(activity, R.id.etDeviceName, "Hall STT")
        type(activity, R.id.etDeviceSerialNumber, "STT-7002")
        type(activity, R.id.etDeviceBuyingLocation, "Umea")
        // Here the buy date is typed instead of picked.
        type(activity, R.id.etDeviceBuyDate, "2025/04/01")
        // Even when the screen is left before the device reply arrives, the server has already
        // stored the customer with its profile.
        leaveBeforeReply(activity) { click(activity, R.id.btnAddNewDevice) }
        assertEquals("Dan", server.customer("dan@example.com").getAsJsonObject("profile").get("first_name").asString)
    }

    @Test
    fun eachStepRefusesBadInput() {
        val activity = open()
        // Each refused first step shows a snackbar: an empty email, then "short" with 5
        // characters, under the eight required, then a repeat that differs.
        credentials(activity, "", "cleo-secret-3", "cleo-secret-3")
        assertEquals(activity.getString(R.string.email_cant_be_empty), snackbarText(activity))
        credentials(activity, "cleo@example.com", "short", "short")
        assertEquals(activity.getString(R.string.pass_mast_have_eight_characters), snackbarText(activity))
        credentials(activity, "cleo@example.com", "cleo-secret-3", "cleo-secret-4")
        assertEquals(activity.getString(R.string.pass_are_not_same), snackbarText(activity))

        // The same activity moves on once the credentials are valid, so a step can be retried in
        // place.
        credentials(activity, "cleo@example.com", "cleo-secret-3", "cleo-secret-3")
        profile(activity, "")
        assertEquals("Data is not correct", ShadowToast.getTextOfLatestToast())
        profile(activity, "Cleo")

        // These device values are refused with a toast, and no customer is created on the server.
        type(activity, R.id.etDeviceName, "STT")
        type(activity, R.id.etDeviceSerialNumber, "STT-7001")
        type(activity, R.id.etDeviceBuyingLocation, "Stockholm")
        type(activity, R.id.etDeviceBuyDate, "2025/03/09")
        click(activity, R.id.btnAddNewDevice)
        assertEquals("Incorrect data", ShadowToast.getTextOfLatestToast())
        assertNull(server.customer("cleo@example.com"))
    }
}
