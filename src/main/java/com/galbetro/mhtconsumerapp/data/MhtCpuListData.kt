/*
 * Holds a list of CPU records; items is null unless one is supplied.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtCpuListData(
        val items: List<MhtCpuData>? = null
)
