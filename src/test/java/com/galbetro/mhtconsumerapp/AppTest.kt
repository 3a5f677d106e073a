package com.galbetro.mhtconsumerapp

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.view.act.MainActivity
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import com.google.firebase.FirebaseApp
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import standin.StandInServer

/**
 * Base of the screen tests: the stand-in server with the app's settings pointed at it, a fresh
 * store, and Firebase brought up from the manifest's providers as Android does before the app runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: StandInServer by lazy {
            StandInServer(0, 0).also {
                it.start()
                System.setProperty("mht.api.url", it.apiUrl())
                System.setProperty("mht.tower.url", it.towerUrl())
            }
        }
        const val EMAIL = "anna@example.com"
        const val PASSWORD = "anna-secret-1"
    }

    val app get() = RuntimeEnvironment.getApplication()

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    @Before
    fun startHost() {
        server.reset()
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(UserLoginDataResponse::class.java)
        realm.delete(MhtCpuData::class.java)
        realm.commitTransaction()
        realm.close()
        FirebaseApp.clearInstancesForTest()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider.authority)
        }
    }

    /** Runs the main looper until the condition holds, while the app's io threads work. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets requests still in flight (a screen may send one twice) come back: the server stays quiet for a while. */
    fun settle() {
        var quietSince = System.currentTimeMillis()
        waitFor("requests settled") {
            if (server.busy()) quietSince = System.currentTimeMillis()
            System.currentTimeMillis() - quietSince > 250
        }
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(activityClass) else Robolectric.buildActivity(activityClass, intent)
        return controller.setup().get().also { controllers[it] = controller }
    }

    /** The user leaves the screen: it is paused, stopped and destroyed. */
    fun leave(activity: Activity) {
        controllers.getValue(activity).pause().stop().destroy()
    }

    /** The screen is made anew from its saved state, as on rotation; returns the new activity. */
    fun recreate(activity: Activity): Activity {
        val controller = controllers.getValue(activity)
        return controller.recreate().get().also { controllers[it] = controller }
    }

    /** Taps with the app's io work held back, leaves the screen, then lets that work run: its reply finds the screen gone. */
    fun leaveBeforeReply(activity: Activity, tap: () -> Unit) {
        val io = TestScheduler()
        RxJavaHooks.setOnIOScheduler { io }
        try {
            tap()
        } finally {
            RxJavaHooks.setOnIOScheduler(null)
        }
        leave(activity)
        io.triggerActions()
    }

    /** Starts the activity that the given one asked for, with its intent. */
    fun <T : Activity> follow(from: Activity, activityClass: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(activityClass.name, intent.component!!.className)
        return launch(activityClass, intent)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    /** Logs in through the login screen and returns the main screen it opens, once its dashboard loaded. */
    fun login(email: String = EMAIL, password: String = PASSWORD): MainActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.etUserEmail, email)
        type(login, R.id.etUserPassword, password)
        click(login, R.id.btnLogin)
        waitFor("login") { shadowOf(login).peekNextStartedActivity() != null }
        val main = follow(login, MainActivity::class.java)
        waitFor("towers") { main.findViewById<ListView>(R.id.lvDevices)?.adapter != null }
        settle()
        return main
    }

    /** Logs in, opens the options and taps the button: the main screen then holds the screen it asked for. */
    fun option(button: Int): MainActivity {
        val main = login()
        click(main, R.id.btnOptions)
        waitFor { true }
        click(main, button)
        return main
    }

    /** Picks a date in the picker that tapping the field opens; the field then shows it as given. */
    fun pickDate(activity: Activity, field: Int, year: Int, month: Int, day: Int, shown: String) {
        click(activity, field)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("picked date") { text(activity, field) == shown }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The text of the Snackbar shown in the activity, or null. */
    fun snackbarText(activity: Activity): String? {
        fun search(view: View): TextView? {
            if (view.id == android.support.design.R.id.snackbar_text) return view as TextView
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        return search(activity.window.decorView)?.text?.toString()
    }
}
