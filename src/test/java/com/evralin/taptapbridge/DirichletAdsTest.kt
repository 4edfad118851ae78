/*
 * Checks the plugin's rewarded-ad calls against the TapAd stubs by comparing the signals each
 * PluginHost.call returns. Init must succeed first. Load then answers ad_loaded in the same call,
 * because the stub caches the ad at once. Show answers shown, reward and closed in one call as
 * well.
 */
package com.evralin.taptapbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class DirichletAdsTest : PluginHost() {
    /**
     * Reads the newest personal_ads_type line the stub TapAdSdk logged, so the last value set
     * wins; last throws if no such line was logged.
     */
    private fun personalSetting() = ShadowLog.getLogsForTag("TapAdSdk").map { it.msg }
        .last { it.startsWith("global setting personal_ads_type") }

    /**
     * The padded media id " 42 " is still accepted, so later tests start from a working init.
     */
    private fun init() = assertEquals(listOf("ad_init(true, )"), call { adsInit(" 42 ", "My Game", "key", true) })

    private fun load(req: Int) = assertEquals(listOf("ad_loaded($req)"), call { adsLoad(req, "1001") })

    @Test
    fun `init takes a positive media id and a key`() {
        // A zero id, a non-numeric id and a blank key each give this same refusal and leave ads
        // uninitialised.
        val refused = listOf("ad_init(false, no media id or key)")
        assertEquals(refused, call { adsInit("0", "My Game", "key", true) })
        assertEquals(refused, call { adsInit("abc", "My Game", "key", true) })
        assertEquals(refused, call { adsInit("42", "My Game", " ", true) })
        assertFalse(bridge.adsInited())
        init()
        assertTrue(bridge.adsInited())
        assertEquals("global setting personal_ads_type = 1", personalSetting())
    }

    @Test
    fun `personal ads setting reaches the SDK`() {
        init()
        call { adsSetPersonal(false) }
        assertEquals("global setting personal_ads_type = 0", personalSetting())
    }

    @Test
    fun `load answers once the ad is cached, and fails before init or with a bad space id`() {
        assertEquals(listOf("ad_error(1, -1001, not initialized)"), call { adsLoad(1, "1001") })
        init()
        assertEquals(listOf("ad_error(2, -1004, bad space id)"), call { adsLoad(2, "abc") })
        load(3)
    }

    @Test
    fun `show plays the loaded ad once, and only for its own request`() {
        init()
        load(3)
        // Request 4 never loaded, so its show fails while request 3's ad stays ready.
        assertEquals(listOf("ad_error(4, -1002, no loaded ad)"), call { adsShow(4) })
        assertEquals(listOf("ad_shown(3)", "ad_reward(3)", "ad_closed(3)"), call { adsShow(3) })
        // The first show used up request 3's ad, so showing it again fails.
        assertEquals(listOf("ad_error(3, -1002, no loaded ad)"), call { adsShow(3) })
    }
}
