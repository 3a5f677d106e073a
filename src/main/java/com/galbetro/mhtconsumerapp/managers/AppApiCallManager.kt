/*
 * Wraps each server request of the app in an RxJava 1 Observable, so a caller gets one result or
 * one error for each subscription. Every public method follows the same path: it asks the api
 * field for a call object built from its arguments and runs that call with execute() inside
 * Observable.create. On a successful response it emits the body with onNext, then onCompleted. On
 * any other response it emits onError with a Throwable that holds only response.message(). The
 * methods share no state except api, and nothing is sent until someone subscribes, so the request
 * runs on the subscribing thread or on a scheduler set with subscribeOn.
 */
package com.galbetro.mhtconsumerapp.managers

import android.util.Log

import com.galbetro.mhtconsumerapp.api.RestServiceApi
import com.galbetro.mhtconsumerapp.data.MhtAcDeviceInfo
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtCpuListData
import com.galbetro.mhtconsumerapp.data.MhtCreateDeviceData
import com.galbetro.mhtconsumerapp.data.MhtDeviceAction
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.data.MhtDeviceListData
import com.galbetro.mhtconsumerapp.data.MhtSttDeviceInfo
import com.galbetro.mhtconsumerapp.data.MhtSupportNumber
import com.galbetro.mhtconsumerapp.data.MhtUpdateDevice
import com.galbetro.mhtconsumerapp.data.MhtUpdatePasswordData
import com.galbetro.mhtconsumerapp.data.MhtUpdateTowerRequest
import com.galbetro.mhtconsumerapp.data.TowerTokenResponse
import com.galbetro.mhtconsumerapp.data.UserLoginData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import com.galbetro.mhtconsumerapp.data.UserRegisterData
import com.galbetro.mhtconsumerapp.data.UserRegisterDataResponse

import rx.Observable

/**
 * api defaults to a newly built RestServiceApi. Passing another instance is the only way to change
 * which client these methods use, and that one instance serves every call made through this
 * manager.
 */
class AppApiCallManager(private val api: RestServiceApi = RestServiceApi()) {

    /**
     * Sends userLoginData through api.requestLogin and emits the UserLoginDataResponse body once.
     * A non-successful response ends the stream with an error instead, so this block never calls
     * both onNext and onError for one subscription.
     */
    fun requestLogin(userLoginData: UserLoginData): Observable<UserLoginDataResponse> {
        // The create block runs again for each subscribe, so subscribing twice to one returned
        // Observable sends the login request twice.
        return Observable.create { subscriber ->
            val callResponse = api.requestLogin(userLoginData)
            // The request is run here, inside the subscribe block, and any exception it throws is
            // not caught in this block.
            val response = callResponse.execute()
            // isSuccessful picks the branch. The body is read only on the success side, so the
            // body of a failed response is never looked at.
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                // Only the response message is kept. No other part of the failed response reaches
                // the subscriber, so failures can be told apart only by that text.
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * The result is typed as Any, so subscribers get the body of api.requestPasswordChange with no
     * declared type and must cast it if they need its contents.
     */
    fun requestPasswordChange(mhtUpdatePasswordData: MhtUpdatePasswordData): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.requestPasswordChange(mhtUpdatePasswordData)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Sends userRegisterData and emits a UserRegisterDataResponse. requestPasswordReset and
     * requestUpdateProfile declare this same response type.
     */
    fun requestRegistration(userRegisterData: UserRegisterData): Observable<UserRegisterDataResponse> {
        return Observable.create { subscriber ->
            val callResponse = api.requestRegistration(userRegisterData)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Only the email string is passed to api.requestPasswordReset. No auth value is sent from
     * here, unlike the profile, device and CPU methods below.
     */
    fun requestPasswordReset(email: String): Observable<UserRegisterDataResponse> {
        return Observable.create { subscriber ->
            val callResponse = api.requestPasswordReset(email)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * auth is forwarded unchanged as the second argument. This manager neither stores nor
     * refreshes it, so callers must supply a current value on every call.
     */
    fun requestUpdateProfile(userRegisterData: UserRegisterData, auth: String): Observable<UserRegisterDataResponse> {
        return Observable.create { subscriber ->
            val callResponse = api.requestUpdateProfile(userRegisterData, auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Emits a UserRegisterData, which is the type requestRegistration and requestUpdateProfile
     * take as input.
     */
    fun requestProfile(auth: String): Observable<UserRegisterData> {
        return Observable.create { subscriber ->
            val callResponse = api.requestProfile(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Delegates to api.requestDevices and emits the whole MhtDeviceListData in one onNext, not one
     * item per device.
     */
    fun requestCustomerDevices(auth: String): Observable<MhtDeviceListData> {
        return Observable.create { subscriber ->
            val callResponse = api.requestDevices(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                // The failure is logged under the "device" tag before it is emitted. The log line
                // builds its own Throwable only to print the message.
                Log.d("device", "error ${Throwable(response.message())}")
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * deviceId is passed after auth to api.requestDevice. Every per-device method below uses the
     * same auth-then-deviceId order.
     */
    fun requestSingleDevice(auth: String, deviceId: Int): Observable<MhtDeviceData> {
        return Observable.create { subscriber ->
            val callResponse = api.requestDevice(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Same shape as requestSingleDevice, but it calls api.requestSttDeviceInfo and emits
     * MhtSttDeviceInfo.
     */
    fun requestSttDeviceInfo(auth: String, deviceId: Int): Observable<MhtSttDeviceInfo> {
        return Observable.create { subscriber ->
            val callResponse = api.requestSttDeviceInfo(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Counterpart of requestSttDeviceInfo through api.requestAcDeviceInfo, emitting
     * MhtAcDeviceInfo from the same auth and deviceId pair.
     */
    fun requestAcDeviceInfo(auth: String, deviceId: Int): Observable<MhtAcDeviceInfo> {
        return Observable.create { subscriber ->
            val callResponse = api.requestAcDeviceInfo(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Although the parameter is named deviceId, it goes to api.requestCpu, and the emitted value
     * is an MhtCpuData.
     */
    fun requestSingleCpu(auth: String, deviceId: Int): Observable<MhtCpuData> {
        return Observable.create { subscriber ->
            val callResponse = api.requestCpu(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * The body argument is an MhtCreateDeviceData, the same type requestForAddDevice sends,
     * whereas requestUpdateCpu takes an MhtUpdateDevice.
     */
    fun requestUpdateDevice(auth: String, deviceId: Int, mhtUpdateDevice: MhtCreateDeviceData): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.requestUpdateDevice(auth, deviceId, mhtUpdateDevice)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Updates through api.requestUpdateCpu with an MhtUpdateDevice body. The emitted value is
     * untyped Any, like the other write calls.
     */
    fun requestUpdateCpu(auth: String, deviceId: Int, mhtUpdateDevice: MhtUpdateDevice): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.requestUpdateCpu(auth, deviceId, mhtUpdateDevice)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Emits whatever body the successful response carries and then completes. A subscriber that
     * only needs to know the delete worked can wait for onCompleted.
     */
    fun requestDeleteDevice(auth: String, deviceId: Int): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.requestDeleteDevice(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Mirrors requestDeleteDevice but calls api.requestDeleteCpu with the same auth and deviceId.
     */
    fun requestDeleteCpu(auth: String, deviceId: Int): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.requestDeleteCpu(auth, deviceId)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Lists the CPUs for the given auth and emits them as one MhtCpuListData.
     */
    fun requestCustomerCpus(auth: String): Observable<MhtCpuListData> {
        return Observable.create { subscriber ->
            val callResponse = api.requestCpus(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                // Failures are logged under the "cpu" tag and then emitted as an error.
                Log.d("cpu", "error ${Throwable(response.message())}")
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Sends only auth to api.markTocAsRead and emits its untyped body. This manager keeps no
     * record of whether the call was made.
     */
    fun markTocAsRead(auth: String): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.markTocAsRead(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else {
                // This error path also logs under the "cpu" tag, as requestSupportNumber does.
                Log.d("cpu", "error ${Throwable(response.message())}")
                subscriber.onError(Throwable(response.message()))
            }
        }
     }

    /**
     * Fetches the MhtSupportNumber with auth only, and logs any failure before calling onError.
     */
    fun requestSupportNumber(auth: String): Observable<MhtSupportNumber> {
        return Observable.create { subscriber ->
            val callResponse = api.requestSupportNumber(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else {
                Log.d("cpu", "error ${Throwable(response.message())}")
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Declared as Observable<Void>, so the value passed to onNext carries no data. Subscribers
     * should treat onNext or onCompleted as the success signal.
     */
    fun requestDeviceAction(auth: String, deviceId: Int, mhtDeviceAction: MhtDeviceAction): Observable<Void> {
        return Observable.create { subscriber ->
            val callResponse = api.postDeviceAction(auth, deviceId, mhtDeviceAction)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Posts mhtCreateDeviceData through api.postDeviceAdd with auth but no deviceId. Like
     * requestDeviceAction, it is typed Void.
     */
    fun requestForAddDevice(auth: String, mhtCreateDeviceData: MhtCreateDeviceData): Observable<Void> {
        return Observable.create { subscriber ->
            val callResponse = api.postDeviceAdd(auth, mhtCreateDeviceData)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Emits UserLoginDataResponse, the same type requestLogin emits, so a login result and a later
     * customer-info fetch use one model.
     */
    fun requestCustomerInfo(auth: String): Observable<UserLoginDataResponse> {
        return Observable.create { subscriber ->
            val callResponse = api.requestCustomerInfo(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Takes ssid, password and tower_token instead of an auth value, and passes all three straight
     * to api.setupTower in that order.
     */
    fun setupTower(ssid : String, password: String, tower_token: String): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.setupTower(ssid, password, tower_token)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Emits the TowerTokenResponse for the given auth. This manager does not keep the token
     * between calls, so setupTower needs it passed in explicitly.
     */
    fun getCustomerTowerToken(auth: String): Observable<TowerTokenResponse> {
        return Observable.create { subscriber ->
            val callResponse = api.getCustomerTowerToken(auth)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }

    /**
     * Sends an MhtUpdateTowerRequest with auth through api.updateTowerOnServer and emits the
     * untyped body, following the same success and error path as every other method here.
     */
    fun updateTowerOnServer(auth: String, mhtUpdateTowerRequest: MhtUpdateTowerRequest): Observable<Any> {
        return Observable.create { subscriber ->
            val callResponse = api.updateTowerOnServer(auth, mhtUpdateTowerRequest)
            val response = callResponse.execute()
            if(response.isSuccessful) {
                val res = response.body()
                subscriber.onNext(res)
                subscriber.onCompleted()
            } else{
                subscriber.onError(Throwable(response.message()))
            }
        }
    }
}
