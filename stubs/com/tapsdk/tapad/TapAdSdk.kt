// Stand-in for the TapTap ads SDK, an ad service that can't be had here: it keeps the config and
// the global settings it is given.
package com.tapsdk.tapad

import android.content.Context
import android.util.Log

import java.util.concurrent.ConcurrentHashMap

object TapAdSdk {
    private const val TAG = "TapAdSdk"
    internal val globalSettings = ConcurrentHashMap<String, String>()
    @Volatile internal var config: TapAdConfig? = null

    /**
     * The config is only stored and logged here; the real SDK's init also starts its ad services.
     */
    fun init(context: Context, config: TapAdConfig) {
        this.config = config
        Log.i(TAG, "init media ${config.mediaId} (${config.mediaName}) in ${context.packageName}")
    }

    fun putMediaGlobalSettings(key: String, value: String) {
        globalSettings[key] = value
        Log.i(TAG, "global setting $key = $value")
    }

    /**
     * This stub gives a fixed string, where the real SDK reports its own version.
     */
    fun getVersion() = "stand-in"
}

class TapAdConfig(
    val mediaId: Long,
    val mediaName: String,
    val mediaKey: String,
    val debug: Boolean,
    val shakeEnabled: Boolean,
    val customController: TapAdCustomController?,
) {
    class Builder {
        private var mediaId = 0L
        private var mediaName = ""
        private var mediaKey = ""
        private var debug = false
        private var shake = true
        private var controller: TapAdCustomController? = null
        fun withMediaId(mediaId: Long) = apply { this.mediaId = mediaId }
        fun withMediaName(mediaName: String) = apply { this.mediaName = mediaName }
        fun withMediaKey(mediaKey: String) = apply { this.mediaKey = mediaKey }
        fun enableDebug(debug: Boolean) = apply { this.debug = debug }
        fun shakeEnabled(shake: Boolean) = apply { this.shake = shake }
        fun withCustomController(controller: TapAdCustomController) = apply { this.controller = controller }
        fun build() = TapAdConfig(mediaId, mediaName, mediaKey, debug, shake, controller)
    }
}

/** What the ads SDK may read of the device; the app answers each. */
abstract class TapAdCustomController {
    abstract fun isCanUseLocation(): Boolean
    abstract fun isCanUsePhoneState(): Boolean
    abstract fun isCanUseAndroidId(): Boolean
    abstract fun getTapAdLocation(): TapAdLocation?
    abstract fun getDevImei(): String?
    abstract fun getDevOaid(): String?
    abstract fun isCanUseOaid(): Boolean
    abstract fun isCanUseWriteExternal(): Boolean
    abstract fun alist(): Boolean
    abstract fun provideCustomUser(): CustomUser?
    abstract fun isCanUseWifiState(): Boolean
    abstract fun isCanUseSensor(): Boolean
    abstract fun isCanUsePhoneMacAddress(): Boolean
    abstract fun isCanUseBssid(): Boolean
    abstract fun isCanUseSsid(): Boolean
}

class TapAdLocation

class CustomUser
