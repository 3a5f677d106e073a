/*
 * Pairs a password with its repeated entry; both start as empty strings.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtUpdatePasswordData(
    var password: String = "",
    var password_repead: String = ""
)
