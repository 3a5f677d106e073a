package com.galbetro.mhtconsumerapp.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Holds the application context for code that has none of its own.
 */
object SingletonHelper {
    @JvmField
    var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context? = context

    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
