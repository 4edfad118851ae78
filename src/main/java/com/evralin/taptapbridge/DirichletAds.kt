/*
 * Wraps the TapTap reward-video ad SDK for a host that receives results as named signals through
 * the emit callback. Every SDK call and every change to the cached-ad state is posted to the main
 * thread through onMain, so the fields are written from a single thread. The expected order is
 * init, then load(req), which caches one ad tagged with req, then show(req) with the same req.
 * Errors from validation, the SDK and thrown exceptions all come back as ad_init(false) or
 * ad_error signals rather than being thrown to the caller.
 */
package com.evralin.taptapbridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.tapsdk.tapad.AdRequest
import com.tapsdk.tapad.TapAdConfig
import com.tapsdk.tapad.TapAdCustomController
import com.tapsdk.tapad.TapAdManager
import com.tapsdk.tapad.TapAdNative
import com.tapsdk.tapad.TapAdSdk
import com.tapsdk.tapad.TapRewardVideoAd
import com.tapsdk.tapad.CustomUser
import com.tapsdk.tapad.TapAdLocation

/**
 * 激励视频（TapTap 广告 SDK）。回调走 emit()。所有 SDK 调用都切到主线程。
 *
 * 信号：
 *  - ad_init(ok: bool, msg: String)
 *  - ad_loaded(req: int)                    # 素材拉好，可 show
 *  - ad_shown(req: int)                     # 广告页曝光
 *  - ad_reward(req: int)                    # 奖励验证通过
 *  - ad_closed(req: int)                    # 广告页关闭（无论有没有看完）
 *  - ad_error(req: int, code: int, msg: String)
 */
class DirichletAds(
    private val activityOf: () -> Activity?,
    private val emit: (String, Array<out Any?>) -> Unit,
) {
    /**
     * Main-looper handler; onMain posts every block here, including SDK listener callbacks that
     * re-post themselves.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because isInited may be read from any thread, while it is written only inside
     * onMain blocks.
     */
    @Volatile private var inited = false
    /**
     * Created lazily on the first successful load from that call's activity, then reused by every
     * later load.
     */
    private var nativeAd: TapAdNative? = null

    // 一次只缓存一条激励视频；req 标记它是给哪次 load 的。
    private var loaded: TapRewardVideoAd? = null
    /**
     * 0 means nothing is cached; it is reset to 0 whenever loaded is cleared.
     */
    private var loadedReq: Int = 0

    // 默认允许个性化广告，init 时一起下发。
    private var personal: Boolean = true

    /**
     * Always posts, even when already on the main thread, so the block runs later. A throwing
     * block is logged and swallowed, so no signal goes out unless the block sent one before
     * throwing.
     */
    private fun onMain(block: () -> Unit) {
        mainHandler.post {
            try { block() } catch (e: Throwable) { Log.w(TAG, "ads call failed", e) }
        }
    }

    /**
     * Packs the varargs into one array for emit; send("ad_error", 5, ERR_NOT_INIT, "not
     * initialized") emits a three-element array.
     */
    private fun send(name: String, vararg args: Any?) = emit(name, args)

    val isInited: Boolean get() = inited

    // 把个性化开关写进 SDK 全局设置。
    private fun applyPersonal() {
        // Global setting: "1" when personal is true, "0" when false.
        TapAdSdk.putMediaGlobalSettings("personal_ads_type", if (personal) "1" else "0")
    }

    /**
     * 初始化（幂等）。mediaId 须为正的数字 ID，mediaKey 不能为空，否则回 ad_init(false)。
     */
    fun init(mediaId: String, mediaName: String, mediaKey: String, allowPersonal: Boolean) {
        // Validated on the caller's thread, so a rejected init emits ad_init(false) synchronously.
        // " 12345 " trims to 12345 and passes, while "0", "-3" and "abc" all fail.
        val idLong = mediaId.trim().toLongOrNull()
        if (idLong == null || idLong <= 0L || mediaKey.isBlank()) {
            send("ad_init", false, "no media id or key"); return
        }
        onMain {
            personal = allowPersonal
            // A repeat call only reapplies the personal flag and reports success; a different
            // media id or key is ignored.
            if (inited) { applyPersonal(); send("ad_init", true, ""); return@onMain }
            val act = activityOf()
            if (act == null) { send("ad_init", false, "no activity"); return@onMain }
            try {
                applyPersonal()
                val cfg = TapAdConfig.Builder()
                    .withMediaId(idLong)
                    .withMediaName(mediaName)
                    .withMediaKey(mediaKey)
                    .enableDebug(false)
                    .shakeEnabled(false)
                    .withCustomController(controller)
                    .build()
                TapAdSdk.init(act.applicationContext, cfg)
                // Set only after TapAdSdk.init returns normally, so a call that threw leaves
                // inited false and a later init tries again.
                inited = true
                Log.i(TAG, "init ok (sdk ${TapAdSdk.getVersion()})")
                send("ad_init", true, "")
            } catch (e: Throwable) {
                Log.w(TAG, "init threw", e)
                send("ad_init", false, e.toString())
            }
        }
    }

    /** 切换个性化广告；已初始化时立即生效。 */
    fun setPersonal(allow: Boolean) {
        onMain {
            // Before init the value is only stored; init applies it before building the config.
            personal = allow
            if (inited) applyPersonal()
        }
    }

    // 只允许使用 Android ID；不读 phone state、定位、OAID 等。
    private val controller = object : TapAdCustomController() {
        override fun isCanUseLocation() = false
        override fun isCanUsePhoneState() = false
        override fun isCanUseAndroidId() = true
        override fun getTapAdLocation(): TapAdLocation? = null
        override fun getDevImei(): String? = null
        override fun getDevOaid(): String? = null
        override fun isCanUseOaid() = false
        override fun isCanUseWriteExternal() = false
        override fun alist() = false
        override fun provideCustomUser(): CustomUser? = null
        override fun isCanUseWifiState() = false
        override fun isCanUseSensor() = false
        override fun isCanUsePhoneMacAddress() = false
        override fun isCanUseBssid() = false
        override fun isCanUseSsid() = false
    }

    /** 请求一条激励视频（异步）；ready 回 ad_loaded(req)。spaceId 为广告位 ID。 */
    fun load(req: Int, spaceId: String) {
        // Parsed on the caller's thread; a bad id becomes null and is reported as "bad space id"
        // only after the init check passes.
        val sid = spaceId.trim().toLongOrNull()
        onMain {
            if (!inited) { send("ad_error", req, ERR_NOT_INIT, "not initialized"); return@onMain }
            val act = activityOf()
            if (act == null || sid == null) {
                send("ad_error", req, ERR_BRIDGE, if (act == null) "no activity" else "bad space id")
                return@onMain
            }
            try {
                // Starting a new load discards the cached ad, so a later show for the earlier req
                // gets ERR_NO_AD.
                loaded?.dispose()          // 丢弃旧缓存
            } catch (e: Throwable) {
                Log.w(TAG, "dispose threw", e)
            }
            loaded = null; loadedReq = 0
            // Reuses the first native instance, so the activity passed in later calls is not used
            // to create it again.
            val native = nativeAd ?: TapAdManager.get().createAdNative(act).also { nativeAd = it }
            val adRequest = AdRequest.Builder()
                .withSpaceId(sid)
                .withRewardName("游戏内奖励")
                .withRewardAmount(1)
                .build()
            // The listener captures req, and each callback re-posts to the main thread, so the
            // answer is tagged with the load that asked for it.
            native.loadRewardVideoAd(adRequest, object : TapAdNative.RewardVideoAdListener {
                // SDK failure codes are forwarded as-is, and a null message becomes an empty
                // string.
                override fun onError(code: Int, message: String?) = onMain {
                    Log.w(TAG, "load $req failed: $code $message")
                    send("ad_error", req, code, message ?: "")
                }
                override fun onRewardVideoAdLoad(ad: TapRewardVideoAd?) { /* 等 cached 再回 */ }
                override fun onRewardVideoCached(ad: TapRewardVideoAd?) = onMain {
                    if (ad == null) { send("ad_error", req, ERR_NO_AD, "cached null"); return@onMain }
                    // An ad still cached from an overlapping load is disposed before it is replaced.
                    if (loaded !== ad) try { loaded?.dispose() } catch (e: Throwable) { Log.w(TAG, "dispose threw", e) }
                    // The cache now answers only to this req; a show with any other req fails.
                    loaded = ad; loadedReq = req
                    send("ad_loaded", req)
                }
            })
        }
    }

    /** 展示已缓存的广告；req 必须等于缓存那条广告的 req。 */
    fun show(req: Int) {
        onMain {
            val ad = loaded
            val act = activityOf()
            // When several checks fail, "no activity" wins over "no loaded ad", but the code is
            // ERR_NO_AD either way.
            if (ad == null || loadedReq != req || act == null) {
                send("ad_error", req, ERR_NO_AD, if (act == null) "no activity" else "no loaded ad")
                return@onMain
            }
            // The ad leaves the cache before it is shown, so each cached ad can be shown once; a
            // second show(req) gets ERR_NO_AD.
            loaded = null; loadedReq = 0
            try {
                ad.setRewardAdInteractionListener(object : TapRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow(a: TapRewardVideoAd?) = onMain { send("ad_shown", req) }
                    // 仅 rewardVerify 为真时发 ad_reward。
                    override fun onRewardVerify(a: TapRewardVideoAd?, rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, msg: String?) = onMain {
                        Log.i(TAG, "reward $req verify=$rewardVerify code=$code")
                        if (rewardVerify) send("ad_reward", req)
                    }
                    override fun onAdClose(a: TapRewardVideoAd?) = onMain {
                        send("ad_closed", req)
                        // The ad left the cache in show, so this close callback is the one that
                        // disposes of it.
                        try { a?.dispose() } catch (e: Throwable) { Log.w(TAG, "dispose threw", e) }
                    }
                    // Sends ad_error only; the ad is not disposed here.
                    override fun onVideoError(a: TapRewardVideoAd?) = onMain { send("ad_error", req, ERR_VIDEO, "video error") }
                    override fun onVideoComplete(a: TapRewardVideoAd?) {}
                    override fun onSkippedVideo(a: TapRewardVideoAd?) {}
                    override fun onAdClick(a: TapRewardVideoAd?) {}
                    override fun onAdValidShow(a: TapRewardVideoAd?) {}
                })
                ad.showRewardVideoAd(act)
            } catch (e: Throwable) {
                Log.w(TAG, "show threw", e)
                // Exceptions from registering the listener or showing the ad are reported with the
                // exception text as the message.
                send("ad_error", req, ERR_BRIDGE, e.toString())
            }
        }
    }

    companion object {
        private const val TAG = "TapTapBridge.Ads"
        // 客户端自造的错误码：
        const val ERR_NOT_INIT = -1001
        const val ERR_NO_AD = -1002
        const val ERR_VIDEO = -1003
        const val ERR_BRIDGE = -1004
    }
}
