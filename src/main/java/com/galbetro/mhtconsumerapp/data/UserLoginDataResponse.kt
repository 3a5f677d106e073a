/*
 * Stores login tokens and account flags as a Realm object, so the class is open and every field
 * has a default.
 */
package com.galbetro.mhtconsumerapp.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserLoginDataResponse(        //holds user login information
    @PrimaryKey
    var id: Int = 0,
    var access_token: String = "",
    var expires_in: String = "",
    var refresh_token: String = "",
    var token_type: String = "",
    var register_completed: Boolean = false,
    var is_blocked: Boolean = false,
    var payment_warning: String? = "",
    var terms_of_use: String? = ""

): RealmObject()
