package com.galbetro.mhtconsumerapp.utils

import com.galbetro.mhtconsumerapp.managers.AppApiCallManager

object Constants {
    const val MIXPANEL_TOKEN = "mht-consumer-app"
    const val PREF_MHT_APP = "PREF_MHT_APP"
    const val SERIAL = "SERIAL"

    /**
     * The cloud REST API and the tower's own address on its Wi-Fi network. The system properties
     * mht.api.url and mht.tower.url override them, so runs and tests can point them elsewhere.
     */
    val API_BASE_URL: String
        get() = System.getProperty("mht.api.url", "https://api.consumer-devices.example/v1/")
    val TOWER_BASE_URL: String
        get() = System.getProperty("mht.tower.url", "http://192.168.4.1")

    /** The one AppApiCallManager that the screens share. */
    val appApiManager: AppApiCallManager by lazy { AppApiCallManager() }
}
