/*
 * Collects a new password and its repetition from two text fields and sends them as a
 * password-change request through the API manager held in Constants. onCreate must run first,
 * because it inflates the layout, finds the fields and wires the button to onClick. onClick then
 * builds the request object and passes it to requestPasswordChange, which runs the call on the
 * RxJava I/O scheduler.
 */
package com.galbetro.mhtconsumerapp.view.act.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.data.MhtUpdatePasswordData
import com.galbetro.mhtconsumerapp.data.UserRegisterData
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.galbetro.mhtconsumerapp.view.act.BaseAppActivity

import rx.schedulers.Schedulers

class ChangePassActivity : BaseAppActivity(), View.OnClickListener {

    private  var btnUpadatePassword: Button? = null
    private  var etUpdatePassword: EditText? = null
    private  var etUpdatePasswordRepeat: EditText? = null
    var auth: String? = null
    var userProfileRegisterData: UserRegisterData = UserRegisterData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // The launching intent must carry an extras bundle, because the "AUTH" value is read from
        // it directly.
        auth = intent.extras.getString("AUTH")

        etUpdatePassword = findViewById(R.id.etUpdatePassword)
        etUpdatePasswordRepeat = findViewById(R.id.etUpdatePasswordRepeat)
        btnUpadatePassword = findViewById(R.id.btnUpadatePassword)
        btnUpadatePassword?.setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        // The clicked view is compared by equality with the stored button, so clicks on any other
        // view do nothing.
        when(v){
            btnUpadatePassword->{
                val mhtUpdatePasswordData =
                    MhtUpdatePasswordData()
                mhtUpdatePasswordData.password = etUpdatePassword?.text.toString()
                mhtUpdatePasswordData.password_repead = etUpdatePasswordRepeat?.text.toString()
                requestPasswordChange(mhtUpdatePasswordData)
            }
        }
    }

    /**
     * The success and error callbacks are both empty, so nothing on screen changes for either
     * outcome.
     */
    private fun requestPasswordChange(mhtUpdatePasswordData: MhtUpdatePasswordData) {
        Constants.appApiManager
            .requestPasswordChange(mhtUpdatePasswordData)
        .subscribeOn(Schedulers.io())
        .subscribe(
            {},
            {})
    }
}
