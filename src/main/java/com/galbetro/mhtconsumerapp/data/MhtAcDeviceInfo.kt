/*
 * Realm-stored air-conditioner state: cool_state always has a value (default 0), while the other
 * readings stay null until assigned.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmObject

open class MhtAcDeviceInfo (
        var cool_state: Int = 0,
        var fan_state: Int? = null,
        var heat_state: Int? = null,
        var temperature: Int? = null,
        var humidity: Int? = null,
        var pressure: Int? = null,
        var dev_type: String? = null) : RealmObject()
