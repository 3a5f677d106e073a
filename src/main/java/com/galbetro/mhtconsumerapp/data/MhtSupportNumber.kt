/*
 * Holds one integer support number, which defaults to zero when not supplied.
 */
package com.galbetro.mhtconsumerapp.data

data class MhtSupportNumber(
    var support_number: Int = 0
)
