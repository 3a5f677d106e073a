/*
 * Holds registration form values as mutable strings that all default to empty, covering account,
 * contact, address, time window, payment card and purchase details.
 */
package com.galbetro.mhtconsumerapp.data

/**
 * As a data class, two instances are equal when every field matches, and copy() can change single
 * fields while keeping the rest.
 */
data class UserRegisterData
    (var email:String = "",
    var password:String = "",
    var password_repeat:String= "",
    var first_name:String= "",
    var last_name:String= "",
    var telephone:String= "",
    var country:String= "",
    var city:String= "",
    var zip:String= "",
    var address:String= "",
    var start_time:String= "",
    var end_time:String= "",
    //payment
    var credit_card_number:String= "",
    var expire:String= "",
    var cvv:String= "",
    var serial_number:String= "",
    var name:String= "",
    var where_bought:String= "",
    var when_bought:String= ""
    ) {
}
