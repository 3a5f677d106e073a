/*
 * Sends app analytics to Mixpanel from one shared object. A MixpanelAPI instance is fetched with
 * the app context from SingletonHelper and the token in Constants, and every track method builds a
 * JSONObject of properties and records one named event. trackLogin ties the instance and its
 * People profile to the username. alreadyLoggedInAppOpen calls trackLogin before tracking its own
 * event, so that event is attributed to the same user.
 */
package com.galbetro.mhtconsumerapp.services

import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.MhtDeviceData
import com.galbetro.mhtconsumerapp.data.MhtDeviceError
import com.galbetro.mhtconsumerapp.utils.Constants
import com.galbetro.mhtconsumerapp.utils.SingletonHelper
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONException
import org.json.JSONObject

object UserTrackingService {
    /**
     * Created when the object is first touched, so SingletonHelper must already hold a context by
     * then; trackLogin fetches the instance again.
     */
    var mixpanel = MixpanelAPI.getInstance(SingletonHelper.getContext(), Constants.MIXPANEL_TOKEN)
    fun trackLogin(username: String) {
        mixpanel = MixpanelAPI.getInstance(SingletonHelper.getContext(), Constants.MIXPANEL_TOKEN)
        mixpanel.identify(username)
        val thisUser = mixpanel.getPeople()
        // The backslash stops Kotlin string templating, so the key is the literal "$email", the
        // Mixpanel reserved email property.
        thisUser.set("\$email", username)
        thisUser.set("User name", username)


        // Sets the same profile properties again in one call and adds a plain "email" key beside
        // "$email".
        val profile = JSONObject()

        profile.put("email", username)
        profile.put("\$email", username)
        profile.put("User name", username)
        thisUser.set(profile)

        //Associates all future events sent with mixpanel.track() to userDistinctId
        //Also automatically associates all people analytics updates with userDistinctId
        mixpanel.people.setPushRegistrationId(username)
        mixpanel.people.withIdentity(username)
        mixpanel.people.identify(username)

        // A null original aliases the current distinct id, which after the identify above is
        // already username; people are then identified by that same id.
        mixpanel.alias(username, null)
        mixpanel.people.identify(mixpanel.getDistinctId())
    }

    fun alreadyLoggedInAppOpen(username: String) {
        trackLogin(username)
        val props = JSONObject()
        props.put("AppLogin", username)
        mixpanel.track("appLoggedInOpen", props)
    }

    /**
     * A null mhtDeviceData or a null errors list throws a NullPointerException at the loop. Errors
     * are joined as "code: message; ". For example, codes 3 and 7 with messages Low and Off give
     * "3: Low; 7: Off; " with a trailing separator, and an empty list gives an empty string.
     */
    fun trackDevices(mhtDeviceData: MhtDeviceData?) {
        val props = JSONObject()
        props.put("deviceId", mhtDeviceData?.id.toString())
        props.put("deviceName", mhtDeviceData?.name)
        props.put("number of errors", mhtDeviceData?.errors?.size)
        var errors: String = ""
        for (error: MhtDeviceError in mhtDeviceData?.errors!!) {
            errors += error.code.toString() + ": " + error.message + "; "
        }
        props.put("errors", errors)
        mixpanel.track("trackDevices", props)
    }

    fun trackOpenMyDevicesScreen() {
        val props = JSONObject()
        props.put("Screen", "MyDevices")
        mixpanel.track("OpenMyDevicesScreen", props)
    }

    /**
     * Declared for Java callers, since JSONObject.put can throw JSONException and Kotlin does not
     * make callers handle it.
     */
    @Throws(JSONException::class)
    fun trackCpuData(mhtCpuData: MhtCpuData?) {
        val props = JSONObject()
        props.put("cpuId", mhtCpuData?.id.toString())
        props.put("cupName", mhtCpuData?.name)
        var errors: String = ""
        for (error: MhtDeviceError in mhtCpuData?.errors!!) {
            errors += error.code.toString() + ": " + error.message + "; "
        }
        props.put("cupErrors", errors)
        mixpanel.track("trackCpuData", props)
    }

    fun trackDeviceDelete(deviceId: Int) {
        val props = JSONObject()
        props.put("deviceId", deviceId)
        mixpanel.track("trackDeviceDelete", props)
    }

    fun trackCpuDelete(cpuId: Int) {
        val props = JSONObject()
        props.put("cpuId", cpuId)
        mixpanel.track("trackCpuDelete", props)
    }

    fun trackDeviceUpdate(name: String) {
        val props = JSONObject()
        props.put("deviceName", name)
        mixpanel.track("trackDeviceUpdate", props)
    }

    fun trackCpuUpdate(name: String) {
        val props = JSONObject()
        props.put("cpuName", name)
        mixpanel.track("trackCpuUpdate", props)
    }

    fun trackOpenAirConditionDevice() {
        val props = JSONObject()
        props.put("Screen", "AirContidionDevice")
        mixpanel.track("OpenAirContidionDevice", props)
    }

    fun trackOpenSttDevice() {
        val props = JSONObject()
        props.put("Screen", "OpenSttDevice")
        mixpanel.track("OpenSttDevice", props)
    }

    fun trackOpenMessagesScreen() {
        val props = JSONObject()
        props.put("Screen", "OpenMessages")
        mixpanel.track("OpenMessages", props)
    }

    fun trackSettingsDevice() {
        val props = JSONObject()
        props.put("Screen", "SettingsDevice")
        mixpanel.track("SettingsDevice", props)
    }

    /**
     * Action is sent as the raw int the caller passes; this method does not map it to a name.
     */
    fun trackDeviceAction(deviceAction: Int) {
        val props = JSONObject()
        props.put("Screen", "SetDeviceAction")
        props.put("Action", deviceAction)
        mixpanel.track("SetAction", props)
    }

    fun trackConfigurationOpen(step: Int) {
        val props = JSONObject()
        props.put("Screen", "TowerConfiguration")
        props.put("Step", step)
        mixpanel.track("TowerConfiguration", props)
    }

    fun trackConfigurationData(text: String) {
        val props = JSONObject()
        props.put("Screen", "TowerDataConfiguration")
        props.put("Data", text)
        mixpanel.track("TowerDataConfiguration", props)
    }

    /**
     * The caller builds the whole property set, which is sent as given with no Screen key added.
     */
    fun trackRegistrationProgress(props: JSONObject) {
        mixpanel.track("RegistrationProgress", props)
    }
}
