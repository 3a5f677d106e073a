/*
 * Carries an optional device name, which stays null unless one is set.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtUpdateDevice(
    var name: String? = null
)
