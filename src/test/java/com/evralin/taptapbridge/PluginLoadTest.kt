/*
 * Checks that the plugin loads through its manifest entry under the name TapTapBridge and declares
 * exactly these fifteen signals; an added or missing one fails the set comparison.
 */
package com.evralin.taptapbridge

import org.junit.Assert.assertEquals
import org.junit.Test

class PluginLoadTest : PluginHost() {
    @Test
    fun `the engine finds the plugin through the manifest and sees its signals`() {
        assertEquals("TapTapBridge", bridge.getPluginName())
        assertEquals(
            setOf("init_finished", "login_finished", "achievement_ok", "achievement_fail", "cloud_list",
                "cloud_uploaded", "cloud_downloaded", "cloud_error", "cloud_state", "ad_init", "ad_loaded",
                "ad_shown", "ad_reward", "ad_closed", "ad_error"),
            bridge.getPluginSignals().map { it.name }.toSet(),
        )
    }
}
