package com.galbetro.mhtconsumerapp.data

// register response
open class UserRegisterDataResponse(
                                    var message: String = "123"
) {
}
