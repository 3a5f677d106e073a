/*
 * Holds a list of device records; items is null unless one is supplied.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtDeviceListData(
        val items: List<MhtDeviceData>? = null
)
