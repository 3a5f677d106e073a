/*
 * Plain class, not stored in Realm, holding one nullable action id.
 */
package com.galbetro.mhtconsumerapp.data

open class MhtDeviceAction (
        var actionId: Int? = null)
