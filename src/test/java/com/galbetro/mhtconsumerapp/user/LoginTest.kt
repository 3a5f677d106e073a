/*
 * Robolectric tests of the login screen: good and bad credentials, skipping login while a token is
 * stored, and the remember-me checkbox. A successful login leaves a UserLoginDataResponse with its
 * token in Realm. While that login is stored, a newly launched LoginActivity forwards straight to
 * MainActivity.
 */
package com.galbetro.mhtconsumerapp.user

import android.widget.CheckBox
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.view.act.MainActivity
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /**
     * Gives the first stored login, or null when nobody is logged in.
     */
    private fun storedLogin(): UserLoginDataResponse? {
        val realm = Realm.getDefaultInstance()
        val user = realm.where(UserLoginDataResponse::class.java).findFirst()
        realm.close()
        return user
    }

    @Test
    fun goodCredentialsOpenMainScreenAndAStoredTokenSkipsLogin() {
        login()
        assertEquals(1, storedLogin()!!.id)
        assertTrue(storedLogin()!!.access_token.isNotEmpty())

        // A second LoginActivity finds the stored token and starts MainActivity at once.
        val next = launch(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndGivesTheButtonBack() {
        val activity = launch(LoginActivity::class.java)
        type(activity, R.id.etUserEmail, EMAIL)
        type(activity, R.id.etUserPassword, "wrong-password")
        click(activity, R.id.btnLogin)
        waitFor("error") { snackbarText(activity) != null }

        // The reason is shown as the server sent it, "Unauthorized", and nothing is stored.
        assertEquals("Unauthorized", snackbarText(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(storedLogin())
        // The button's background must be back to the rounded transparent shape once the error is
        // shown.
        val background = shadowOf(activity.findViewById<android.view.View>(R.id.btnLogin).background)
        assertEquals(R.drawable.shape_rounded_btn_transparent, background.createdFromResId)
    }

    @Test
    fun rememberMeKeepsTheEmailForTheNextStart() {
        val activity = launch(LoginActivity::class.java)
        type(activity, R.id.etUserEmail, EMAIL)
        // Ticking the box is enough to keep the email; no login is needed for the next start to
        // fill it in.
        click(activity, R.id.cbRememberMe)

        val next = launch(LoginActivity::class.java)
        assertEquals(EMAIL, text(next, R.id.etUserEmail))
        assertTrue(next.findViewById<CheckBox>(R.id.cbRememberMe).isChecked)

        // Unticking clears the saved email, so a third start shows an empty field.
        click(next, R.id.cbRememberMe)
        assertEquals("", text(launch(LoginActivity::class.java), R.id.etUserEmail))
    }
}
