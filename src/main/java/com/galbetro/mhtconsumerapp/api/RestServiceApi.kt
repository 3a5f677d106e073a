package com.galbetro.mhtconsumerapp.api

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
import com.galbetro.mhtconsumerapp.utils.Constants

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestServiceApi {

    // Retrofit turns your HTTP API into a Java interface.
    private val mhtServiceApi : MhtServiceApi
    private val mhtDeviceServiceApi : MhtServiceApi

    init {
        // Create an HTTP client
        val logging = HttpLoggingInterceptor()
        // Can be Level.BASIC, Level.HEADERS, or Level.BODY
        // Requests carry passwords and bearer tokens, so nothing is logged
        logging.level = HttpLoggingInterceptor.Level.NONE

        val httpClient = OkHttpClient.Builder()
        // add logging as last interceptor
        httpClient.addInterceptor(logging)

        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
        // Prepare the HTTP request call for server
        mhtServiceApi = retrofit.create( MhtServiceApi::class.java )

        val retrofitTower = Retrofit.Builder()
            .baseUrl(Constants.TOWER_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
        // Prepare the HTTP request call for tower
        mhtDeviceServiceApi = retrofitTower.create( MhtServiceApi::class.java )
    }

    // Returns a Call object that send the data in the background thread
    fun requestLogin(userLoginData: UserLoginData): Call<UserLoginDataResponse> {
        // userLoginData must match the structure of JSON
        return mhtServiceApi.requestLogin(userLoginData)
    }

    // Returns a Call object that send the data in the background thread
    fun requestPasswordChange(mhtUpdatePasswordData: MhtUpdatePasswordData): Call<Any> {
        return mhtServiceApi.requestPasswordChange(mhtUpdatePasswordData)
    }

    // Returns a Call object that send the data in the background thread
    fun requestRegistration(userRegisterData: UserRegisterData): Call<UserRegisterDataResponse> {
        return mhtServiceApi.requestRegister(userRegisterData)
    }

    // Returns a Call object that send the data in the background thread
    fun requestPasswordReset(email: String): Call<UserRegisterDataResponse> {
        return mhtServiceApi.requestPasswordReset(email)
    }

    // Returns a Call object that send the data in the background thread
    fun requestUpdateProfile(userRegisterData: UserRegisterData, auth: String): Call<UserRegisterDataResponse> {
        return mhtServiceApi.requestUpdateProfile("Bearer $auth", userRegisterData)
    }

    // Returns a Call object that send the data in the background thread
    fun requestProfile(auth: String): Call<UserRegisterData> {
        return mhtServiceApi.requestProfile("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun requestDevices(auth: String): Call<MhtDeviceListData> {
        return mhtServiceApi.requestGetAllDevices("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun requestDevice(auth: String, deviceId: Int): Call<MhtDeviceData> {
        return mhtServiceApi.requestGetOneDevice("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun requestSttDeviceInfo(auth: String, deviceId: Int): Call<MhtSttDeviceInfo> {
        return mhtServiceApi.requestSttDeviceInfo("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun requestAcDeviceInfo(auth: String, deviceId: Int): Call<MhtAcDeviceInfo> {
        return mhtServiceApi.requestAcDeviceInfo("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun requestUpdateDevice(auth: String, deviceId: Int, mhtUpdateDevice: MhtCreateDeviceData): Call<Any> {
        return mhtServiceApi.requestUpdateDevice("Bearer $auth", deviceId, mhtUpdateDevice)
    }

    // Returns a Call object that send the data in the background thread
    fun requestDeleteDevice(auth: String, deviceId: Int): Call<Any> {
        return mhtServiceApi.requestDeleteDevice("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun postDeviceAction(auth: String, deviceId: Int, mhtDeviceAction: MhtDeviceAction): Call<Void> {
        return mhtServiceApi.postDeviceAction("Bearer $auth", deviceId, mhtDeviceAction)
    }

    // Returns a Call object that send the data in the background thread
    fun postDeviceAdd(auth: String, mhtCreateDeviceData: MhtCreateDeviceData): Call<Void> {
        return mhtServiceApi.postDeviceAdd("Bearer $auth", mhtCreateDeviceData)
    }

    // Returns a Call object that send the data in the background thread
    fun requestCpus(auth: String): Call<MhtCpuListData> {
        return mhtServiceApi.requestGetAllCPUs("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun markTocAsRead(auth: String): Call<Void> {
        return mhtServiceApi.markTocAsRead("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun requestCpu(auth: String, deviceId: Int): Call<MhtCpuData> {
        return mhtServiceApi.requestGetOneCPU("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun requestUpdateCpu(auth: String, deviceId: Int, mhtUpdateDevice: MhtUpdateDevice): Call<Any> {
        return mhtServiceApi.requestUpdateCPU("Bearer $auth", deviceId, mhtUpdateDevice)
    }

    // Returns a Call object that send the data in the background thread
    fun requestDeleteCpu(auth: String, deviceId: Int): Call<Any> {
        return mhtServiceApi.requestDeleteCPU("Bearer $auth", deviceId)
    }

    // Returns a Call object that send the data in the background thread
    fun requestSupportNumber(auth: String): Call<MhtSupportNumber> {
        return mhtServiceApi.requestSupportNumber("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun requestCustomerInfo(auth: String): Call<UserLoginDataResponse> {
        return mhtServiceApi.requestCustomerInfo("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun getCustomerTowerToken(auth: String): Call<TowerTokenResponse> {
        return mhtServiceApi.getCustomerTowerToken("Bearer $auth")
    }

    // Returns a Call object that send the data in the background thread
    fun updateTowerOnServer(auth: String, mhtUpdateTowerRequest: MhtUpdateTowerRequest): Call<Any> {
        return mhtServiceApi.updateTowerOnServer("Bearer $auth", mhtUpdateTowerRequest)
    }

    // Returns a Call object that send the data in the background thread
    fun setupTower(ssid: String, password: String, tower_token: String): Call<Any> {
        return mhtDeviceServiceApi.setupDevice(ssid, password, "", tower_token)
    }
}
