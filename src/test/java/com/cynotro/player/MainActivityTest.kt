/*
 * Tests MainActivity as the launcher starts it: the unpaired screen, the paired screen, and
 * forwarding of play requests to PluginRunnerActivity. State comes from the "ppk_player"
 * preferences. Started activities and services are read from Robolectric's shadow application,
 * where nextStartedActivity removes the entry it returns.
 */
package com.cynotro.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as PPKPlayerApp
    private val prefs = app.getSharedPreferences("ppk_player", 0)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startsNotPairedAndOpensPairing() {
        // The app creates these folders before any activity runs.
        assertTrue(File(app.filesDir, "plugins").isDirectory && File(app.cacheDir, "temp").isDirectory)
        val main = launchMain().get()
        assertTrue(main is MainActivity)
        assertTrue(main.text(R.id.txt_pairing_status).contains("Not paired with IDE"))
        assertTrue(main.text(R.id.txt_recent).startsWith("No plugins played yet"))
        assertEquals("📱 Pair with IDE", main.text(R.id.btn_pair_ide))

        main.findViewById<Button>(R.id.btn_pair_ide).performClick()
        assertEquals(PairingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun showsPairedStateOnlyWithUrl() {
        // The paired screen needs both is_paired and server_url. Removing the URL below is enough
        // to show "Not paired" again, even with is_paired still true.
        prefs.edit().putBoolean("is_paired", true).putString("server_url", "http://127.0.0.1:9")
            .putStringSet("recent_plugins", setOf("Hello")).apply()
        val main = launchMain().get()
        assertTrue(main.text(R.id.txt_pairing_status).contains("Paired with IDE\nhttp://127.0.0.1:9"))
        assertEquals("Recent plugins:\n📦 Hello", main.text(R.id.txt_recent))
        // A paired launch also starts PollingService.
        assertEquals(PollingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        prefs.edit().remove("server_url").apply()
        val unpaired = launchMain().get()
        assertTrue(unpaired.text(R.id.txt_pairing_status).contains("Not paired with IDE"))
    }

    @Test
    fun forwardsPlayRequestsToRunner() {
        // A PLAY_PLUGIN intent is passed on with its action and extras intact.
        val play = Intent("com.cynotro.player.PLAY_PLUGIN").putExtra("ppk_url", "http://127.0.0.1:9/a.ppk")
        val controller = launchMain(play)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(PluginRunnerActivity::class.java.name, forwarded.component!!.className)
        assertEquals(play.action, forwarded.action)
        assertEquals("http://127.0.0.1:9/a.ppk", forwarded.getStringExtra("ppk_url"))

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ppkplayer://play?ppk_url=x")).putExtra("plugin_name", "Hello")
        // newIntent covers a link that arrives while MainActivity is already open. The data URI
        // and the extras are both forwarded.
        controller.newIntent(link)
        val again = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, again.action)
        assertEquals(link.data, again.data)
        assertEquals("Hello", again.getStringExtra("plugin_name"))

        // A plain launcher start forwards nothing.
        launchMain()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
