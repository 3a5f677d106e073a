/*
 * Realm-stored device error. The two @Ignore fields are never persisted, so they only hold values
 * set in memory.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmObject
import io.realm.annotations.Ignore

open class MhtDeviceError (
        var type: String? = "",
        var code: Int? = 0,
        var title: String? = "",
        var message: String? = ""
) : RealmObject() {
    @Ignore var mhtDeviceName: String? = null
    @Ignore var mhtDeviceId: Int? = null
}
