/*
 * Wraps a single tower token string, which stays empty until assigned.
 */
package com.galbetro.mhtconsumerapp.data

data class TowerTokenResponse(
    var tower_token: String = ""
)
