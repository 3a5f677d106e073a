/*
 * Robolectric tests of the reset-password screen, opened from the login screen's forget-password
 * button. A known email makes the screen close once the request succeeds. An empty field is
 * refused with a toast, and an unknown email gives a snackbar error while the screen stays open.
 */
package com.galbetro.mhtconsumerapp.user

import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.user.ForgetPasswordActivity
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ForgetPasswordTest : AppTest() {

    private fun open(): ForgetPasswordActivity {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.btnForgetPassword)
        return follow(login, ForgetPasswordActivity::class.java)
    }

    @Test
    fun knownEmailSendsTheResetAndClosesTheScreen() {
        val activity = open()
        // The spaces around the address check that a padded email is still accepted.
        type(activity, R.id.etResetPasswordEmail, " $EMAIL ")
        click(activity, R.id.btnResetPassword)
        waitFor("screen closed") { activity.isFinishing }
    }

    @Test
    fun unknownOrEmptyEmailIsRefused() {
        val activity = open()
        // With an empty field the refusal is a toast, shown at once without waiting for the
        // server.
        click(activity, R.id.btnResetPassword)
        assertEquals(activity.getString(R.string.please_enter_your_email), ShadowToast.getTextOfLatestToast())

        // An address the server does not know is refused by the server, and the error is shown in
        // a snackbar.
        type(activity, R.id.etResetPasswordEmail, "nobody@example.com")
        click(activity, R.id.btnResetPassword)
        waitFor("error") { snackbarText(activity) != null }
        assertEquals(activity.getString(R.string.oops_wrong), snackbarText(activity))
        assertFalse(activity.isFinishing)
    }
}
