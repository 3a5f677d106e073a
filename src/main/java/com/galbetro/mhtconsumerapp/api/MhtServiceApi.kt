/*
 * Declares the HTTP endpoints as a Retrofit interface, with each method returning an unexecuted
 * Call that the caller must enqueue or execute. RestServiceApi builds two instances of it: one on
 * the main API base URL for every endpoint it uses except setupDevice, and one on the tower base
 * URL for setupDevice alone. Authenticated methods take the complete Authorization header value,
 * and RestServiceApi supplies it as "Bearer " plus the token. Relative paths resolve under the
 * base URL's path, while the leading slash in "/setting" resolves against the host root.
 */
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

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MhtServiceApi {

    /**
     * All four values go in the query string rather than a body, and RestServiceApi passes an
     * empty string for firebase.
     */
    @POST("/setting")
    fun setupDevice(
        @Query("ssid") ssid: String,
        @Query("pass") password: String,
        @Query("firebase") firebase: String,
        @Query("tower_access_token") tower_token: String,
    ) : Call<Any>

    /**
     * Reuses the registration response type, so Gson fills only the fields the reply shares with
     * it.
     */
    @GET("users/send-password-reset-link")
    fun requestPasswordReset(@Query("email") email: String) : Call<UserRegisterDataResponse>

    @POST("users/signup")
    fun requestRegister(@Body userRegisterData: UserRegisterData) : Call<UserRegisterDataResponse>

    /**
     * Call<Any> leaves Gson to parse the reply into generic maps and lists, so callers mostly rely
     * on the status code.
     */
    @POST("users/change-password")
    fun requestPasswordChange(@Body mhtUpdatePasswordData: MhtUpdatePasswordData) : Call<Any>

    @POST("users/token")
    fun requestLogin(@Body userLoginData: UserLoginData) : Call<UserLoginDataResponse>

    @PUT("customers/profile")
    fun requestUpdateProfile(
        @Header("Authorization") authHeader: String,
        @Body userRegisterData: UserRegisterData
    ) : Call<UserRegisterDataResponse>

    @GET("customers/profile")
    fun requestProfile(
        @Header("Authorization") authHeader: String
    ) : Call<UserRegisterData>

    @GET("customers/info")
    fun requestCustomerInfo(
        @Header("Authorization") authHeader: String
    ) : Call<UserLoginDataResponse>

    /**
     * The fixed expand query stays in the URL, so every request asks for cpu, errors and actions
     * with each device.
     */
    @GET("devices?expand=cpu,errors,actions")
    fun requestGetAllDevices(
        @Header("Authorization") authHeader: String
    ) : Call<MhtDeviceListData>

    /**
     * The Int id is converted to text and placed in the {deviceId} segment.
     */
    @GET("devices/{deviceId}?expand=cpu,errors,actions")
    fun requestGetOneDevice(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int
    ) : Call<MhtDeviceData>

    @PUT("devices/{deviceId}")
    fun requestUpdateDevice(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int,
        @Body mhtUpdateDevice: MhtCreateDeviceData
    ) : Call<Any>

    @DELETE("devices/{deviceId}")
    fun requestDeleteDevice(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int
    ) : Call<Any>

    /**
     * Shares its path with requestAcDeviceInfo; only the type Gson parses the reply into differs,
     * so the caller picks the one matching the device.
     */
    @GET("devices/{deviceId}/info")
    fun requestSttDeviceInfo(
        @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int
    ) : Call<MhtSttDeviceInfo>

    @GET("devices/{deviceId}/info")
    fun requestAcDeviceInfo(
        @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int
    ) : Call<MhtAcDeviceInfo>

    /**
     * Call<Void> discards any response body, so success is read only from the HTTP status.
     */
    @POST("devices/{deviceId}/set")
    fun postDeviceAction(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int,
        @Body mhtDeviceAction: MhtDeviceAction
    ) : Call<Void>

    /**
     * Creation sends the same body type that requestUpdateDevice sends.
     */
    @POST("devices")
    fun postDeviceAdd(
        @Header("Authorization") authHeader: String,
        @Body mhtCreateDeviceData: MhtCreateDeviceData
    ) : Call<Void>

    /**
     * The expand query here asks for devices and errors per CPU instead of cpu and actions.
     */
    @GET("cpus?expand=devices,errors")
    fun requestGetAllCPUs(
        @Header("Authorization") authHeader: String
    ) : Call<MhtCpuListData>

    /**
     * The id is substituted into the cpus path, whatever the parameter is named.
     */
    @GET("cpus/{deviceId}?expand=cpu,errors,actions")
    fun requestGetOneCPU(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int
    ) : Call<MhtCpuData>

    /**
     * CPU updates send MhtUpdateDevice, unlike device updates, which send MhtCreateDeviceData.
     */
    @PUT("cpus/{deviceId}")
    fun requestUpdateCPU(
            @Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int,
        @Body mhtUpdateDevice: MhtUpdateDevice
    ) : Call<Any>

    @DELETE("cpus/{deviceId}")
    fun requestDeleteCPU(@Header("Authorization") authHeader: String,
        @Path("deviceId")deviceId: Int ) : Call<Any>

    @GET("settings/support-number")
    fun requestSupportNumber(
        @Header("Authorization") authHeader: String
    ) : Call<MhtSupportNumber>

    @POST("customers/terms")
    fun markTocAsRead(
        @Header("Authorization") authHeader: String
    ) : Call<Void>

    /**
     * The token comes back wrapped in TowerTokenResponse, not as a bare string.
     */
    @GET("customers/token")
    fun getCustomerTowerToken(
        @Header("Authorization") authHeader: String
    ) : Call<TowerTokenResponse>

    @POST("cpus/register")
    fun updateTowerOnServer(
        @Header("Authorization") authHeader: String,
        @Body mhtUpdateTowerRequest: MhtUpdateTowerRequest
    ) : Call<Any>
}
