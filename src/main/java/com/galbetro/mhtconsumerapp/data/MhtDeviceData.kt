/*
 * Realm-stored device record. By default cpu is a new MhtCpuData, so it stays non-null unless set
 * to null, and errors starts as an empty list.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmList
import io.realm.RealmObject

open class MhtDeviceData(
    var id: Int = 0,
    var name: String = "",
    var code: String = "",
    var serial_number: String = "",
    var where_bought: String? = null,
    var when_bought: String? = null,
    var type: Int = 0,
    var is_registered: Boolean = false,
    var cpu: MhtCpuData? = MhtCpuData(),
    var errors: RealmList<MhtDeviceError>? = RealmList()
) : RealmObject()
