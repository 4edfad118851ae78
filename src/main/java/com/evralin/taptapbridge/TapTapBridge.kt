/*
 * Exposes TapSDK init, login, achievements and cloud saves, plus a separate ad helper, to Godot as
 * callable methods whose results mostly come back as emitted signals rather than return values.
 * Most SDK calls are posted to the activity's UI thread through onUi. That helper logs and drops
 * exceptions, so each path emits its own failure signal when there is no activity, a call throws,
 * or the SDK is not yet initialized. The inited flag gates every TapSDK feature, so initSdk must
 * report success before login, achievements or cloud calls do anything. Cloud requests share one
 * slot, cloudReq, holding the id of the latest pending request, so the global cloud state callback
 * can report a login or init failure against it.
 */
package com.evralin.taptapbridge

import android.app.Activity
import android.util.Log

import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread
import kotlin.math.max

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.json.JSONArray
import org.json.JSONObject

/** Godot 侧桥接插件，通过 TapTapSdk.init 一次性初始化 TapSDK。 */
class TapTapBridge(godot: Godot) : GodotPlugin(godot) {
    /**
     * Codes carried in achievement_fail and cloud_error. The CLOUD_NEED_LOGIN and CLOUD_INIT_FAIL
     * values are matched against results from the cloud state callback, while CLOUD_BRIDGE_ERROR
     * marks failures raised inside this bridge rather than reported by the SDK.
     */
    companion object {
        private const val TAG = "TapTapBridge"
        private const val NOT_INITIALIZED = 80000
        private const val UNKNOWN_ERROR = 80100
        private const val CLOUD_NEED_LOGIN = 300001
        private const val CLOUD_INIT_FAIL = 300002
        private const val CLOUD_BRIDGE_ERROR = -1
    }
    override fun getPluginName() = "TapTapBridge"

    /**
     * inited becomes true only in onInitSuccess and is never reset. initing is true while one init
     * attempt is pending, and a repeat initSdk during that time is dropped without emitting
     * anything.
     */
    private val inited = AtomicBoolean(false)
    private val initing = AtomicBoolean(false)
    // 在途云存档请求的 Godot 侧 id；登录类失败尚未触发 onRequestError 前会由全局状态事件补发。
    private val cloudReq = AtomicInteger(0)

    /**
     * Boolean and Int use javaObjectType so the boxed classes are declared. The trailing comments
     * give argument order, and every emitSignal call below must pass arguments in that order and
     * with those types.
     */
    override fun getPluginSignals(): Set<SignalInfo> = mutableSetOf(
        SignalInfo("init_finished", Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java), // ok, loggedIn, msg
        SignalInfo("login_finished", String::class.java, String::class.java),             // status("ok"/"cancel"/"fail"), msg
        SignalInfo("achievement_ok", String::class.java),                                 // achievementId
        SignalInfo("achievement_fail", String::class.java, Int::class.javaObjectType, String::class.java),
        SignalInfo("cloud_list", Int::class.javaObjectType, String::class.java),          // id, json 数组
        SignalInfo("cloud_uploaded", Int::class.javaObjectType, String::class.java),      // id, json 单个存档
        SignalInfo("cloud_downloaded", Int::class.javaObjectType, String::class.java),    // id, 本地路径
        SignalInfo("cloud_error", Int::class.javaObjectType, Int::class.javaObjectType, String::class.java), // id, code, msg
        SignalInfo("cloud_state", Int::class.javaObjectType),                             // cloudSaveState
        SignalInfo("ad_init", Boolean::class.javaObjectType, String::class.java),         // ok, info/msg
        SignalInfo("ad_loaded", Int::class.javaObjectType),                               // id
        SignalInfo("ad_shown", Int::class.javaObjectType),                                // id
        SignalInfo("ad_reward", Int::class.javaObjectType),                               // id
        SignalInfo("ad_closed", Int::class.javaObjectType),                               // id
        SignalInfo("ad_error", Int::class.javaObjectType, Int::class.javaObjectType, String::class.java), // id, code, msg
    )

    /**
     * Returns false only when no activity is attached, so the caller can emit its own failure.
     * True means the block was queued, not that it succeeded. Throwables from the block are only
     * logged, so any failure signal must be emitted inside the block itself.
     */
    private fun onUi(block: (Activity) -> Unit): Boolean {
        val act = activity ?: return false
        act.runOnUiThread {
            try { block(act) } catch (t: Throwable) { Log.w(TAG, "TapSDK call failed", t) }
        }
        return true
    }
    /**
     * Built on first use. The activity is passed as a lambda so it is read when needed rather than
     * captured now, and the second lambda turns each report into emitSignal with the given name
     * and argument array.
     */
    private val ads: DirichletAds by lazy {
        DirichletAds({ activity }) { signal, args -> emitSignal(signal, *args) }
    }

    /**
     * Returns false before init and whenever the account lookup throws, so it can be called at any
     * time without a try.
     */
    private fun loggedIn(): Boolean =
        inited.get() && try { TapTapLogin.getCurrentTapAccount() != null } catch (_: Throwable) { false }

    /**
     * Registered with the SDK only after a successful init. A success with a null result emits an
     * empty achievement id.
     */
    private val achievementCallback = object : TapAchievementCallback {
        override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
            emitSignal("achievement_ok", result?.achievementId ?: "")
        }
        override fun onAchievementFailure(
            achievementId: String,
            errorCode: Int,
            errorMessage: String,
        ) {
            emitSignal("achievement_fail", achievementId, errorCode, errorMessage)
        }
    }

    /**
     * Every state code is forwarded as cloud_state. For the need-login and init-fail codes it also
     * takes the pending request id and reports cloud_error for it, because such failures may not
     * reach that request's onRequestError. getAndSet(0) reports each pending id at most once here,
     * and 0 means nothing is pending; for example, cloudList(7) followed by CLOUD_NEED_LOGIN emits
     * cloud_error(7, CLOUD_NEED_LOGIN, "need login").
     */
    private val cloudStateCallback = object : TapCloudSaveCallback {
        override fun onResult(resultCode: Int) {
            Log.i(TAG, "cloud state $resultCode")
            emitSignal("cloud_state", resultCode)
            when (resultCode) {
                CLOUD_NEED_LOGIN, CLOUD_INIT_FAIL -> {
                    val req = cloudReq.getAndSet(0)
                    if (req != 0) {
                        emitSignal(
                            "cloud_error",
                            req,
                            resultCode,
                            if (resultCode == CLOUD_NEED_LOGIN) "need login" else "init fail",
                        )
                    }
                }
            }
        }
    }

    // ================= 初始化 / 登录 =================

    @org.godotengine.godot.plugin.UsedByGodot
    fun initSdk(clientId: String, clientToken: String) {
        // Checked on the caller's thread before any UI work; either blank field gives the same "no
        // client id" failure.
        if (clientId.isBlank() || clientToken.isBlank()) {
            emitSignal("init_finished", false, false, "no client id")
            return
        }
        val started = onUi { act ->
            if (inited.get()) { // 已初始化则直接回放现状
                emitSignal("init_finished", true, loggedIn(), "")
                return@onUi
            }
            // Only one attempt passes this compareAndSet. A second call while the first is pending
            // returns silently and relies on the first attempt's init_finished.
            if (!initing.compareAndSet(false, true)) return@onUi
            // settled ensures exactly one of success, failure or the thrown-exception path emits
            // init_finished and resets initing, even if callbacks fire more than once or arrive
            // after init threw.
            val settled = AtomicBoolean(false)
            val callback = object : TapInitCallback {
                override fun onInitSuccess() {
                    if (!settled.compareAndSet(false, true)) return
                    TapTapSdk.removeInitCallback(this)
                    // Registration failures are only logged, so init still reports success even if
                    // achievement or cloud state events were not hooked up.
                    try { TapTapAchievement.registerCallback(achievementCallback) }
                    catch (t: Throwable) { Log.w(TAG, "registerCallback failed", t) }
                    try { TapTapCloudSave.registerCloudSaveCallback(cloudStateCallback) }
                    catch (t: Throwable) { Log.w(TAG, "registerCloudSaveCallback failed", t) }
                    // inited is set before initing is cleared, so a concurrent initSdk sees inited
                    // and replays the state instead of starting a second init.
                    inited.set(true)
                    initing.set(false)
                    emitSignal("init_finished", true, loggedIn(), "")
                }

                override fun onInitFail(code: Int, message: String) {
                    if (!settled.compareAndSet(false, true)) return
                    TapTapSdk.removeInitCallback(this)
                    initing.set(false)
                    Log.w(TAG, "init failed: $code $message")
                    emitSignal("init_finished", false, false, "$code $message")
                }
            }
            try {
                // The listener is added before init is called so a result delivered right away is
                // not missed.
                TapTapSdk.addInitCallback(callback)
                val options = TapTapSdkOptions(
                    clientId, clientToken,
                    0,
                    "",
                    false,
                    TapTapLanguage.ZH_HANS,
                    1,
                )
                val eventOptions = TapTapEventOptions.builder()
                    .enableTapTapEvent(false)
                    .disableAutoLogDeviceLogin(true)
                    .disableReflectionOAID(true)
                    .autoIAPEventEnabled(false)
                    .build()
                // The outcome arrives later through the callback above, not as a return value of
                // this call.
                TapTapSdk.init(
                    act,
                    options,
                    TapTapAchievementOptions(true),
                    eventOptions,
                )
            } catch (t: Throwable) {
                // Reports the exception only if no callback has settled yet, so a throw after
                // success or failure never produces a second init_finished.
                if (settled.compareAndSet(false, true)) {
                    TapTapSdk.removeInitCallback(callback)
                    initing.set(false)
                    Log.w(TAG, "init threw", t)
                    emitSignal("init_finished", false, false, t.toString())
                }
            }
        }
        // With no activity nothing was queued, so initing was never set and a later call can
        // retry.
        if (!started) emitSignal("init_finished", false, false, "no activity")
    }

    @org.godotengine.godot.plugin.UsedByGodot
    fun isInitialized(): Boolean = inited.get()

    @org.godotengine.godot.plugin.UsedByGodot
    fun isLoggedIn(): Boolean = loggedIn()

    @org.godotengine.godot.plugin.UsedByGodot
    fun login() {
        // Login reports ok, cancel or fail through login_finished. The account itself is not
        // passed to Godot, which can call isLoggedIn afterwards.
        val started = onUi { act ->
            if (!inited.get()) { emitSignal("login_finished", "fail", "not initialized"); return@onUi }
            try {
                TapTapLogin.loginWithScopes(act, arrayOf("basic_info"), object : TapTapCallback<TapTapAccount> {
                    override fun onSuccess(result: TapTapAccount) { emitSignal("login_finished", "ok", "") }
                    override fun onCancel() { emitSignal("login_finished", "cancel", "") }
                    override fun onFail(exception: TapTapException) {
                        emitSignal("login_finished", "fail", exception.message ?: exception.toString())
                    }
                })
            } catch (t: Throwable) { Log.w(TAG, "login threw", t); emitSignal("login_finished", "fail", t.toString()) }
        }
        if (!started) emitSignal("login_finished", "fail", "no activity")
    }

    // ================= 成就 =================

    @org.godotengine.godot.plugin.UsedByGodot
    fun unlock(achievementId: String) {
        // Checked before posting to the UI thread. Success is reported later by
        // achievementCallback, not here; only thrown errors are signalled from this method.
        if (!inited.get()) {
            emitSignal("achievement_fail", achievementId, NOT_INITIALIZED, "not initialized")
            return
        }
        onUi {
            try {
                TapTapAchievement.unlock(achievementId)
            } catch (t: Throwable) {
                Log.w(TAG, "unlock threw", t)
                emitSignal("achievement_fail", achievementId, UNKNOWN_ERROR, t.toString())
            }
        }
    }
    /**
     * Before init these calls are ignored with no signal, unlike unlock.
     */
    @org.godotengine.godot.plugin.UsedByGodot
    fun setToastEnable(enable: Boolean) { if (inited.get()) onUi { TapTapAchievement.setToastEnable(enable) } }
    @org.godotengine.godot.plugin.UsedByGodot
    fun showAchievements() { if (inited.get()) onUi { TapTapAchievement.showAchievements() } }
    @org.godotengine.godot.plugin.UsedByGodot
    fun appVersion(): String = try {
        activity?.let { act -> act.packageManager.getPackageInfo(act.packageName, 0).versionName } ?: ""
    } catch (_: Throwable) { "" }

    // ================= 云存档 =================

    private fun archiveJson(a: ArchiveData): JSONObject = JSONObject()
        .put("uuid", a.uuid).put("fileId", a.fileId).put("name", a.name).put("summary", a.summary)
        .put("extra", a.extra).put("playtime", a.playtime)
        .put("saveSize", a.saveSize).put("coverSize", a.coverSize)
        .put("createdTime", a.createdTime).put("modifiedTime", a.modifiedTime)

    /** 记录在途请求的 Godot request id，供全局状态事件补发错误。 */
    private fun cloudStart(req: Int): Boolean {
        // Before init it fails at once with CLOUD_BRIDGE_ERROR and the slot is left untouched.
        // Otherwise it overwrites any earlier pending id, so with overlapping requests only the
        // newest can be matched by cloudStateCallback.
        if (!inited.get()) {
            emitSignal("cloud_error", req, CLOUD_BRIDGE_ERROR, "not initialized")
            return false
        }
        cloudReq.set(req)
        return true
    }

    private fun cloudFail(req: Int, error: Throwable) {
        Log.w(TAG, "cloud call threw", error)
        // Clears the slot only if it still holds this id, so a newer request's id is not wiped
        // out.
        cloudReq.compareAndSet(req, 0)
        emitSignal("cloud_error", req, CLOUD_BRIDGE_ERROR, error.toString())
    }

    @org.godotengine.godot.plugin.UsedByGodot
    fun cloudList(req: Int) {
        // Each cloud method follows the same flow: claim the slot, queue the SDK call with a fresh
        // CloudCb, and release the slot through cloudFail if queuing or the call fails.
        if (!cloudStart(req)) return
        val started = onUi {
            try {
                TapTapCloudSave.getArchiveList(CloudCb(req))
            } catch (error: Throwable) {
                cloudFail(req, error)
            }
        }
        if (!started) {
            cloudFail(req, IllegalStateException("no activity"))
        }
    }

    /** uuid 为空则新建存档，否则覆盖更新。 */
    @org.godotengine.godot.plugin.UsedByGodot
    fun cloudUpload(req: Int, path: String, name: String, summary: String, extra: String,
                    playtime: Int, uuid: String) {
        if (!cloudStart(req)) return
        val started = onUi {
            try {
                // Negative playtime is clamped, so -5 is stored as 0.
                val meta = ArchiveMetadata.Builder()
                    .setName(name).setSummary(summary)
                    .setExtra(extra).setPlaytime(max(0, playtime)).build()
                // Both branches share a CloudCb, and either onArchiveCreated or onArchiveUpdated
                // ends as cloud_uploaded with the archive as JSON.
                if (uuid.isBlank()) TapTapCloudSave.createArchive(meta, path, null, CloudCb(req))
                else TapTapCloudSave.updateArchive(uuid, meta, path, null, CloudCb(req))
            } catch (error: Throwable) {
                cloudFail(req, error)
            }
        }
        if (!started) {
            cloudFail(req, IllegalStateException("no activity"))
        }
    }

    @org.godotengine.godot.plugin.UsedByGodot
    fun cloudDownload(req: Int, uuid: String, fileId: String, outPath: String) {
        if (!cloudStart(req)) return
        val started = onUi {
            try {
                // outPath rides along in the callback because the archive arrives as bytes that
                // CloudCb writes to disk itself.
                TapTapCloudSave.getArchiveData(uuid, fileId, CloudCb(req, outPath))
            } catch (error: Throwable) {
                cloudFail(req, error)
            }
        }
        if (!started) {
            cloudFail(req, IllegalStateException("no activity"))
        }
    }

    /**
     * Holds one request's id and answers it at most once. Results become the matching cloud_
     * signal, and the shared slot is released only if it still holds this id.
     */
    private inner class CloudCb(val req: Int, val outPath: String = "") : TapCloudSaveRequestCallback {
        private val answered = AtomicBoolean(false)
        /**
         * The first result of any kind wins; later callbacks on the same instance return false and
         * emit nothing.
         */
        private fun take(): Boolean {
            if (!answered.compareAndSet(false, true)) return false
            cloudReq.compareAndSet(req, 0)
            return true
        }
        override fun onArchiveCreated(archive: ArchiveData) {
            if (take()) emitSignal("cloud_uploaded", req, archiveJson(archive).toString())
        }
        override fun onArchiveUpdated(archive: ArchiveData) {
            if (take()) emitSignal("cloud_uploaded", req, archiveJson(archive).toString())
        }
        /**
         * Delete and cover results are never requested by this bridge's methods; they only mark
         * the request answered and free the slot.
         */
        override fun onArchiveDeleted(archive: ArchiveData) { take() }
        override fun onArchiveListResult(archiveList: List<ArchiveData>) {
            if (!take()) return
            val arr = JSONArray()
            for (a in archiveList) arr.put(archiveJson(a))
            emitSignal("cloud_list", req, arr.toString())
        }
        override fun onArchiveDataResult(archiveData: ByteArray) {
            if (!take()) return
            // The write runs on a new thread so file I/O does not block the SDK's callback thread.
            // The slot is already released by take, so a write failure is reported directly as
            // cloud_error.
            thread(name = "TapTapBridgeCloudWrite") {
                try {
                    val target = File(outPath)
                    target.parentFile?.mkdirs()
                    // Bytes go to a sibling file with ".part" appended (save.bin becomes
                    // save.bin.part) and are then renamed onto the target, so a partly written
                    // file never sits at outPath.
                    val temporary = File("$outPath.part")
                    temporary.writeBytes(archiveData)
                    // The old file is removed first because File.renameTo can fail when the target
                    // exists. If the rename still fails, the bytes are written straight to the
                    // target and the temp file is deleted.
                    if (target.exists()) target.delete()
                    if (!temporary.renameTo(target)) {
                        target.writeBytes(archiveData)
                        temporary.delete()
                    }
                    emitSignal("cloud_downloaded", req, outPath)
                } catch (error: Throwable) {
                    Log.w(TAG, "cloud write failed", error)
                    emitSignal(
                        "cloud_error",
                        req,
                        CLOUD_BRIDGE_ERROR,
                        error.toString(),
                    )
                }
            }
        }
        override fun onArchiveCoverResult(coverData: ByteArray) { take() }
        /**
         * SDK errors pass their own code and message to Godot unchanged, unlike bridge failures,
         * which use CLOUD_BRIDGE_ERROR.
         */
        override fun onRequestError(errorCode: Int, errorMessage: String) {
            if (take()) {
                Log.w(TAG, "cloud request $req failed: $errorCode $errorMessage")
                emitSignal("cloud_error", req, errorCode, errorMessage)
            }
        }
    }

    // ================= 广告（DirichletAds，独立于 TapSDK） =================

    @org.godotengine.godot.plugin.UsedByGodot
    fun adsInit(mediaId: String, mediaName: String, mediaKey: String, personal: Boolean) =
        ads.init(mediaId, mediaName, mediaKey, personal)

    /**
     * Ad calls skip the inited check and go straight to the lazily created DirichletAds.
     */
    @org.godotengine.godot.plugin.UsedByGodot
    fun adsInited(): Boolean = ads.isInited

    @org.godotengine.godot.plugin.UsedByGodot
    fun adsSetPersonal(allow: Boolean) = ads.setPersonal(allow)

    @org.godotengine.godot.plugin.UsedByGodot
    fun adsLoad(req: Int, spaceId: String) = ads.load(req, spaceId)

    @org.godotengine.godot.plugin.UsedByGodot
    fun adsShow(req: Int) = ads.show(req)
}
