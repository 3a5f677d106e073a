/*
 * Robolectric tests of the profile editor and the password change, both opened from the options
 * tab through option() and follow(). The profile test waits for the server's data to fill the
 * RegisterActivity form and checks that an empty first name is refused on the screen. It then
 * edits text fields and the start time through the time picker, and reads the saved values back
 * from the server fake. The password test only counts the change requests the server received.
 */
package com.galbetro.mhtconsumerapp.user

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.user.ChangePassActivity
import com.galbetro.mhtconsumerapp.view.act.user.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileAndPasswordTest : AppTest() {

    @Test
    fun profileIsFilledFromTheServerAndEditedThere() {
        // For a logged-in user RegisterActivity is the profile editor, and its button reads
        // "finish" where sign-up shows "continue".
        val activity = follow(option(R.id.btnUserProfile), RegisterActivity::class.java)
        waitFor("profile") { text(activity, R.id.etRegisterFirstName) == "Anna" }
        assertEquals("Lund", text(activity, R.id.etRegisterCity))
        assertEquals("08:00", text(activity, R.id.etRegisterStartTime))
        assertEquals(activity.getString(R.string.finish), text(activity, R.id.btnFinish))
        // The card number and the CVV are masked as password fields.
        for (card in listOf(R.id.etCardNumber, R.id.etCvv)) {
            assertTrue(activity.findViewById<TextView>(card).transformationMethod is PasswordTransformationMethod)
        }

        // An empty first name is refused with a toast, and the screen stays open.
        type(activity, R.id.etRegisterFirstName, "")
        click(activity, R.id.btnFinish)
        assertEquals("Data is not correct", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        type(activity, R.id.etRegisterFirstName, "Annika")
        type(activity, R.id.etRegisterCity, "Uppsala")
        click(activity, R.id.etRegisterStartTime)
        // The start-time field opens a TimePickerDialog; hour 9 and minute 30 must be shown
        // zero-padded as "09:30".
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(9, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("picked time") { text(activity, R.id.etRegisterStartTime) == "09:30" }
        click(activity, R.id.btnFinish)
        waitFor("saved") { activity.isFinishing }

        val profile = server.customer(EMAIL).getAsJsonObject("profile")
        assertEquals("Annika", profile.get("first_name").asString)
        assertEquals("Uppsala", profile.get("city").asString)
        assertEquals("09:30", profile.get("start_time").asString)
        // The card number was never edited here, so a field left untouched must be sent back with
        // its loaded value.
        assertEquals("4111111111111111", profile.get("credit_card_number").asString)
    }

    @Test
    fun leavingWhileTheProfileIsSavedDoesNotCrash() {
        val activity = follow(option(R.id.btnUserProfile), RegisterActivity::class.java)
        waitFor("profile") { text(activity, R.id.etRegisterFirstName) == "Anna" }
        // The test passes when nothing throws after the screen is left while its save is still
        // waiting for a reply.
        leaveBeforeReply(activity) { click(activity, R.id.btnFinish) }
    }

    @Test
    fun changePasswordSendsTheRequest() {
        val activity = follow(option(R.id.btnUserChangeEmail), ChangePassActivity::class.java)
        type(activity, R.id.etUpdatePassword, "new-secret-99")
        type(activity, R.id.etUpdatePasswordRepeat, "new-secret-99")
        click(activity, R.id.btnUpadatePassword)
        // A new password typed twice must lead to exactly one password-change request on the
        // server.
        waitFor("password changed") { server.passwordChanges() == 1 }
    }
}
