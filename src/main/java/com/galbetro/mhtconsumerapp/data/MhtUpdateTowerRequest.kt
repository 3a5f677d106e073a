/*
 * Bundles four string fields for a tower update, each defaulting to empty.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtUpdateTowerRequest(
    var serial_number: String = "",
    var where_bought: String = "",
    var when_bought: String = "",
    var name: String = ""
)
