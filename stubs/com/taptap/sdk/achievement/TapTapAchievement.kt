// Stand-in for TapTap achievements, a game-server service that can't be had here: an unlock is
// kept in memory and answered at once to every registered callback.
package com.taptap.sdk.achievement

import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

object TapTapAchievement {
    private const val TAG = "TapTapAchievement"
    private val callbacks = CopyOnWriteArrayList<TapAchievementCallback>()
    private val unlocked = mutableSetOf<String>()
    @Volatile internal var toastEnabled = true

    fun registerCallback(callback: TapAchievementCallback) { callbacks += callback }

    fun unlock(achievementId: String) {
        unlocked += achievementId
        if (toastEnabled) Log.i(TAG, "toast: $achievementId unlocked")
        for (callback in callbacks) callback.onAchievementSuccess(0, TapTapAchievementResult(achievementId))
    }

    fun setToastEnable(enable: Boolean) {
        toastEnabled = enable
        Log.i(TAG, "toast enabled: $enable")
    }

    /**
     * Only logs here; the SDK opens its achievement page instead.
     */
    fun showAchievements() = Log.i(TAG, "showing achievements, unlocked: $unlocked")
}

interface TapAchievementCallback {
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?)
    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}

class TapTapAchievementResult(val achievementId: String)
