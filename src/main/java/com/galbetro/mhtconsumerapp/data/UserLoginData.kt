/*
 * Holds a username and password pair, each starting as an empty string.
 */
package com.galbetro.mhtconsumerapp.data

data class UserLoginData(
    var username: String = "",
    var password: String = ""
)
