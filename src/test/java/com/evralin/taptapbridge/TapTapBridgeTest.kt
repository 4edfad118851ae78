/*
 * Tests the plugin's TapTap calls (init, login, achievements, app version and cloud saves) against
 * the in-memory stubs. Each test compares the signals PluginHost.call collects. Cloud tests sign
 * in first, since stub init clears the account and the stub cloud save then answers only through
 * its state callback. upload writes a temporary file for the stub to read and parses the archive
 * JSON from the signal. Later calls use that JSON's uuid and fileId.
 */
package com.evralin.taptapbridge

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class TapTapBridgeTest : PluginHost() {
    /**
     * JUnit deletes this folder after each test; it holds the save files uploaded and downloaded.
     */
    @get:Rule val folder = TemporaryFolder()

    private fun init() = assertEquals(listOf("init_finished(true, false, )"), call { initSdk("cid", "tok") })

    private fun signIn() {
        init()
        assertEquals(listOf("login_finished(ok, )"), call { login() })
    }

    private fun upload(req: Int, bytes: String, uuid: String = ""): JSONObject {
        // A new file per upload, so the stub reads exactly these bytes.
        val save = folder.newFile().apply { writeText(bytes) }.path
        // A blank uuid is expected to create an archive and any other uuid to update it; single
        // fails unless exactly one signal came.
        val signal = call { cloudUpload(req, save, "Slot", "Level 3", "{}", 30, uuid) }.single()
        assertTrue(signal, signal.startsWith("cloud_uploaded($req, "))
        // The signal reads cloud_uploaded(req, json), so the text after the first comma, minus the
        // closing bracket, is the archive JSON.
        return JSONObject(signal.substringAfter(", ").dropLast(1))
    }

    @Test
    fun `init answers once, replays when repeated, and refuses a blank id`() {
        assertEquals(listOf("init_finished(false, false, no client id)"), call { initSdk(" ", "tok") })
        assertFalse(bridge.isInitialized())
        init()
        assertTrue(bridge.isInitialized())
        // A second init must give the same signal again rather than fail.
        init()
    }

    @Test
    fun `login signs in after init and fails before`() {
        assertEquals(listOf("login_finished(fail, not initialized)"), call { login() })
        signIn()
        assertTrue(bridge.isLoggedIn())
    }

    @Test
    fun `unlock answers through the achievement callback, and fails before init`() {
        assertEquals(listOf("achievement_fail(first_win, 80000, not initialized)"), call { unlock("first_win") })
        signIn()
        assertEquals(listOf("achievement_ok(first_win)"), call { unlock("first_win") })
    }

    @Test
    fun `achievement toast and list reach the SDK only once initialised`() {
        // Before init these calls must not reach the stub, which would log under its tag.
        call { setToastEnable(false); showAchievements() }
        assertTrue(ShadowLog.getLogsForTag("TapTapAchievement").isEmpty())
        init()
        call { setToastEnable(false); showAchievements() }
        // The stub logs once for setToastEnable and once for showAchievements; stub init sets the
        // toast flag without logging.
        assertEquals(2, ShadowLog.getLogsForTag("TapTapAchievement").size)
    }

    @Test
    fun `appVersion is the host app's versionName`() {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "2.0.1"
        assertEquals("2.0.1", bridge.appVersion())
    }

    @Test
    fun `upload creates with a blank uuid and updates that archive with its uuid`() {
        signIn()
        val created = upload(1, "level 3")
        // "level 3" is 7 bytes, and the stub's saveSize is the length of the bytes it read.
        assertEquals(7, created.getInt("saveSize"))
        assertEquals("Slot", created.getString("name"))
        // "level 4, sword" is 14 bytes, and the uuid must stay the same across the update.
        val updated = upload(2, "level 4, sword", created.getString("uuid"))
        assertEquals(created.getString("uuid"), updated.getString("uuid"))
        assertEquals(14, updated.getInt("saveSize"))
    }

    @Test
    fun `list holds the uploaded archive`() {
        signIn()
        val uuid = upload(1, "level 3").getString("uuid")
        val signal = call { cloudList(3) }.single()
        // Strips the signal name, the request number and the closing bracket to leave the JSON
        // array.
        val list = JSONArray(signal.removePrefix("cloud_list(3, ").dropLast(1))
        assertTrue((0 until list.length()).any { list.getJSONObject(it).getString("uuid") == uuid })
    }

    @Test
    fun `download writes the archive's bytes into a folder made for it`() {
        signIn()
        val archive = upload(1, "level 3")
        // The new/dir folders do not exist yet; the plugin is expected to create them.
        val out = File(folder.root, "new/dir/save.dat").path
        val signal = call { cloudDownload(4, archive.getString("uuid"), archive.getString("fileId"), out) }
        // The download may signal from another thread after call returns, so nextSignal waits up
        // to five seconds when none came at once.
        assertEquals("cloud_downloaded(4, $out)", signal.singleOrNull() ?: nextSignal())
        assertArrayEquals("level 3".toByteArray(), File(out).readBytes())
    }

    @Test
    fun `a cloud call fails before init, once when signed out, and for an unknown archive`() {
        assertEquals(listOf("cloud_error(5, -1, not initialized)"), call { cloudList(5) })
        init()
        // Signed out, the stub answers only through its state callback with its NEED_LOGIN code;
        // the test expects that state signal and then a cloud_error for request 6.
        assertEquals(listOf("cloud_state(300001)", "cloud_error(6, 300001, need login)"), call { cloudList(6) })
        assertEquals(listOf("login_finished(ok, )"), call { login() })
        // The stub numbers archives from 1, so uuid-0 never exists and the stub answers with its
        // NOT_FOUND code.
        val error = call { cloudDownload(7, "uuid-0", "file-0", folder.root.path + "/x") }.single()
        assertTrue(error, error.startsWith("cloud_error(7, 404, "))
    }
}
