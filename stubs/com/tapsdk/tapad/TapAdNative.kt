// Stand-in for the TapTap ads SDK's rewarded video, an ad service that can't be had here: a load
// answers at once with an ad made from the request, and a show plays it at once.
package com.tapsdk.tapad

import android.app.Activity
import android.util.Log

class TapAdManager private constructor() {
    fun createAdNative(activity: Activity) = TapAdNative(activity)

    companion object {
        private val instance = TapAdManager()
        @JvmStatic fun get() = instance
    }
}

class TapAdNative internal constructor(private val activity: Activity) {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TapRewardVideoAd?)
        fun onRewardVideoCached(ad: TapRewardVideoAd?)
    }

    fun loadRewardVideoAd(request: AdRequest, listener: RewardVideoAdListener) {
        val config = TapAdSdk.config
        if (config == null) {
            listener.onError(-1, "ads sdk not initialized")
            return
        }
        Log.i("TapAdNative", "load space ${request.spaceId} of media ${config.mediaId} in ${activity.packageName}, " +
            "personal_ads_type ${TapAdSdk.globalSettings["personal_ads_type"]}")
        val ad = TapRewardVideoAd(request)
        listener.onRewardVideoAdLoad(ad)
        listener.onRewardVideoCached(ad)
    }
}

class AdRequest(val spaceId: Long, val rewardName: String, val rewardAmount: Int) {
    class Builder {
        private var spaceId = 0L
        private var rewardName = ""
        private var rewardAmount = 0
        fun withSpaceId(spaceId: Long) = apply { this.spaceId = spaceId }
        fun withRewardName(rewardName: String) = apply { this.rewardName = rewardName }
        fun withRewardAmount(rewardAmount: Int) = apply { this.rewardAmount = rewardAmount }
        fun build() = AdRequest(spaceId, rewardName, rewardAmount)
    }
}

class TapRewardVideoAd internal constructor(private val request: AdRequest) {
    interface RewardAdInteractionListener {
        fun onAdShow(ad: TapRewardVideoAd?)
        fun onRewardVerify(ad: TapRewardVideoAd?, rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, msg: String?)
        fun onAdClose(ad: TapRewardVideoAd?)
        fun onVideoError(ad: TapRewardVideoAd?)
        fun onVideoComplete(ad: TapRewardVideoAd?)
        fun onSkippedVideo(ad: TapRewardVideoAd?)
        fun onAdClick(ad: TapRewardVideoAd?)
        fun onAdValidShow(ad: TapRewardVideoAd?)
    }

    private var listener: RewardAdInteractionListener? = null
    @Volatile private var disposed = false

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) { this.listener = listener }

    fun showRewardVideoAd(activity: Activity) {
        val shown = listener ?: return
        if (disposed) {
            shown.onVideoError(this)
            return
        }
        Log.i("TapRewardVideoAd", "playing space ${request.spaceId} in ${activity.packageName}")
        // Unlike the SDK, whose player also reports events such as onVideoComplete while the video
        // runs, this stub calls only show, reward and close.
        shown.onAdShow(this)
        shown.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "")
        shown.onAdClose(this)
    }

    fun dispose() { disposed = true }
}
