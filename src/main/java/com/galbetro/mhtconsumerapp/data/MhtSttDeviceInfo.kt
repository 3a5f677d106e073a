/*
 * Realm-stored sensor state: batt_voltage defaults to 0, and the string fields stay null until
 * assigned.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmObject

open class MhtSttDeviceInfo (
        var batt_voltage: Int = 0,
        var valve_state: String? = null,
        var measuring: String? = null,
        var dev_type: String? = null) : RealmObject()
