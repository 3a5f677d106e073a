/*
 * Realm-stored fields for a new device; each one starts as an empty string, never null.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmObject

open class MhtCreateDeviceData (
        var serial_number: String = "",
        var name: String = "",
        var where_bought: String = "",
        var when_bought: String = ""
) : RealmObject()
