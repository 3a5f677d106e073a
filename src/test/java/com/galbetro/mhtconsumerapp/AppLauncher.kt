package com.galbetro.mhtconsumerapp

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galbetro.mhtconsumerapp.view.act.user.LoginActivity
import org.junit.Test

/**
 * Starts the app as a user would, with the stand-in server, and prints what the launcher screen
 * shows: mvn -B test -Dtest=AppLauncher (its name keeps it out of the test run).
 */
class AppLauncher : AppTest() {

    @Test
    fun start() {
        println("Stand-in cloud API: ${server.apiUrl()}  tower: ${server.towerUrl()}")
        val activity = launch(LoginActivity::class.java)
        println("${activity.javaClass.simpleName} shows:")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            val hint = if (view is EditText && view.text.isEmpty()) " (${view.hint})" else ""
            println("  ${view.javaClass.simpleName} $name: ${view.text}$hint")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
