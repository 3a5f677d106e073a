/*
 * Realm-stored CPU record keyed by id. It owns a list of errors and a list of devices, and each
 * device can point back to a CPU through its cpu field.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MhtCpuData (
    @PrimaryKey
    var id: Int? = null,
    var name: String? = "",
    var code: String? = "",
    var serial_number: String? = "",
    var user_id: String? = "",
    var updated_by: String? = "",
    var errors: RealmList<MhtDeviceError>? = RealmList(),
    var devices: RealmList<MhtDeviceData>? = RealmList()
) : RealmObject()
