/*
 * Checks that the app starts under Robolectric with its App class, its default Realm, Firebase and
 * Mixpanel, and that the login screen shows its buttons, fields, remember-me box and version
 * label.
 */
package com.galbetro.mhtconsumerapp

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import com.google.firebase.FirebaseApp
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun appStartsAndLoginScreenShowsItsViews() {
        // Robolectric builds the application named in the manifest, so App's startup has run
        // before the checks below.
        assertEquals(App::class.java, app.javaClass)
        // Throws if Realm was not set up when the app started.
        Realm.getDefaultInstance().close()
        assertNotNull(FirebaseApp.getInstance())
        assertNotNull(MixpanelAPI.getInstance(app, Constants.MIXPANEL_TOKEN))

        val activity = launch(LoginActivity::class.java)
        for (id in listOf(R.id.btnLogin, R.id.btnRegister, R.id.btnForgetPassword)) {
            assertNotNull(activity.findViewById<Button>(id))
        }
        assertNotNull(activity.findViewById<EditText>(R.id.etUserEmail))
        assertNotNull(activity.findViewById<EditText>(R.id.etUserPassword))
        assertNotNull(activity.findViewById<CheckBox>(R.id.cbRememberMe))
        assertEquals("1.0 (#1)", text(activity, R.id.tvAppVersion))
    }
}
