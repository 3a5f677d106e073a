package com.galbetro.mhtconsumerapp

import android.app.Application

import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.realm.Realm
import io.realm.RealmConfiguration

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)

        val realmConfig = RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build()
        Realm.setDefaultConfiguration(realmConfig)

        SingletonHelper.init(this)

        // Creates a new instance on Mixpanel with the token (Or returns an existing one),
        // and set the default application context as context
        MixpanelAPI.getInstance(SingletonHelper.context, Constants.MIXPANEL_TOKEN)
    }
}
