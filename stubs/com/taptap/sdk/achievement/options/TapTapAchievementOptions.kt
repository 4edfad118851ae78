// Stand-in for the TapTap SDK's achievement options.
package com.taptap.sdk.achievement.options

class TapTapAchievementOptions(val enableToast: Boolean)
