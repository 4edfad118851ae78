// Stand-in for the TapTap SDK's core, the client of a sign-in and game-server service that can't
// be had here: init starts a signed-out session at once and answers every added init callback.
package com.taptap.sdk.core

import android.app.Activity
import android.util.Log

import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.login.TapTapLogin

import java.util.concurrent.CopyOnWriteArrayList

object TapTapSdk {
    // Iterated over a snapshot, so a callback may remove itself while it is answered.
    private val initCallbacks = CopyOnWriteArrayList<TapInitCallback>()

    fun addInitCallback(callback: TapInitCallback) { initCallbacks += callback }

    fun removeInitCallback(callback: TapInitCallback) { initCallbacks -= callback }

    fun init(
        activity: Activity,
        options: TapTapSdkOptions,
        achievementOptions: TapTapAchievementOptions,
        eventOptions: TapTapEventOptions,
    ) {
        Log.i("TapTapSdk", "init ${options.clientId} for ${activity.packageName}")
        TapTapLogin.account = null
        TapTapAchievement.toastEnabled = achievementOptions.enableToast
        for (callback in initCallbacks) callback.onInitSuccess()
    }
}

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val channel: String,
    val enableLog: Boolean,
    val preferredLanguage: TapTapLanguage,
    val screenOrientation: Int,
)

enum class TapTapLanguage { ZH_HANS }

class TapTapEventOptions(
    val enableTapTapEvent: Boolean,
    val disableAutoLogDeviceLogin: Boolean,
    val disableReflectionOAID: Boolean,
    val autoIAPEventEnabled: Boolean,
) {
    class Builder {
        private var event = true
        private var noDeviceLogin = false
        private var noReflectionOAID = false
        private var iapEvent = true
        fun enableTapTapEvent(enable: Boolean) = apply { event = enable }
        fun disableAutoLogDeviceLogin(disable: Boolean) = apply { noDeviceLogin = disable }
        fun disableReflectionOAID(disable: Boolean) = apply { noReflectionOAID = disable }
        fun autoIAPEventEnabled(enable: Boolean) = apply { iapEvent = enable }
        fun build() = TapTapEventOptions(event, noDeviceLogin, noReflectionOAID, iapEvent)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
