/*
 * Tests pairing, unpairing, polling and fetching from the server against an IdeStandIn process on
 * a local port, driving PairingActivity and PollingService under Robolectric. Every test shares
 * the app's "ppk_player" preferences and gets its own IdeStandIn, which stop() closes afterwards.
 * The app does its network work on its own threads, so results are awaited with waitFor, which
 * idles the main looper between checks. The tests check the server's side of pairing by calling
 * its poll endpoint directly.
 */
package com.cynotro.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs that talk to the IDE, against its stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class IdeTest {
    private val app = RuntimeEnvironment.getApplication() as PPKPlayerApp
    private val prefs = app.getSharedPreferences("ppk_player", 0)
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server process
     * with the default code AB12CD.
     */
    private val ide = IdeStandIn()

    @After
    fun stop() = ide.close()

    /**
     * setup() takes the screen through create, start and resume before the fields are filled. The
     * method returns right after the click, so callers must wait for the outcome themselves.
     */
    private fun pairingScreen(code: String, url: String): PairingActivity {
        val screen = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        typeAndPair(screen, url, code)
        return screen
    }

    /**
     * The code is fixed at AB12CD, so the JSON answer shows whether the server currently has that
     * code paired: "success":true after pairing, "success":false after unpairing.
     */
    private fun pollAnswer() = URL("${ide.url}/api/v1/player.php?action=poll&code=AB12CD").readText()

    /**
     * PairingActivity finishing is taken as the sign that pairing succeeded.
     */
    private fun pairThroughApp() {
        val pairing = pairingScreen("AB12CD", ide.url)
        waitFor("pairing") { pairing.isFinishing }
    }

    @Test
    fun pairsWithTypedCode() {
        // The code has spaces and lower case, and the URL ends in a slash. The next asserts show
        // that the code is stored trimmed and upper-cased, and the URL without its trailing slash.
        val screen = pairingScreen(" ab12cd ", ide.url + "/")
        waitFor("pairing") { screen.isFinishing }
        assertEquals("AB12CD", prefs.getString("pairing_code", null))
        assertEquals(ide.url, prefs.getString("server_url", null))
        assertTrue(prefs.getBoolean("is_paired", false))
        assertEquals(PollingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(pollAnswer().contains("\"success\":true"))
    }

    @Test
    fun refusesWrongCodeAndBadInput() {
        // The server does not know this code. The toast is the only result, so the screen stays
        // open and none of the pairing preferences are written.
        val wrong = pairingScreen("ZZ99ZZ", ide.url)
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Invalid pairing code" }
        assertFalse(wrong.isFinishing || prefs.contains("pairing_code") || prefs.getBoolean("is_paired", false))

        // The first case is a five-character code and the second a blank URL. Both are asserted
        // right after the click with no waitFor, so validation must answer on the main thread,
        // before any request, leaving the progress bar hidden.
        for ((code, url, message) in listOf(Triple("AB12C", ide.url, "Enter 6-character code from IDE"),
                Triple("AB12CD", " ", "Enter IDE server URL"))) {
            val screen = pairingScreen(code, url)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar).visibility)
        }
        assertFalse(prefs.contains("pairing_code"))
    }

    @Test
    fun unpairs() {
        pairThroughApp()
        val screen = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // Unpairing stops PollingService and clears three preferences at once. The server learns
        // of it later, off the main thread, hence the waitFor on the poll answer.
        screen.findViewById<View>(R.id.btn_unpair).performClick()
        assertEquals(PollingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.getBoolean("is_paired", true) || prefs.contains("pairing_code") || prefs.contains("server_url"))
        assertTrue(screen.findViewById<TextView>(R.id.txt_status).text.startsWith("Not paired"))
        waitFor("the stand-in to forget") { pollAnswer().contains("\"success\":false") }
    }

    @Test
    fun pollingDownloadsAndPlaysNewBuilds() {
        pairThroughApp()
        ide.build("p1", "Hello")
        // startCommand(0, 1) runs onStartCommand once. Everything after that comes from the
        // service's own polling.
        val service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        try {
            waitFor("a launch") { shadowOf(app).peekNextStartedActivity() != null }
            val launch = shadowOf(app).nextStartedActivity
            assertEquals(PluginRunnerActivity::class.java.name, launch.component!!.className)
            val ppk = File(app.filesDir, "plugins/Hello.ppk")
            // The service downloads the build into filesDir/plugins under the plugin's name and
            // passes its path. It also passes the four values the runner can download from itself.
            assertEquals(ppk.absolutePath, launch.getStringExtra("ppk_path"))
            assertEquals(listOf("Hello", "p1", "${ide.url}/storage/projects/p1/build/Hello.ppk", ide.url),
                listOf("plugin_name", "project_id", "ppk_url", "server_url").map { launch.getStringExtra(it) })
            assertTrue(ppk.length() > 0)
            assertEquals(setOf("Hello"), prefs.getStringSet("recent_plugins", null))

            // This gives the service time for further polls. No new launch means that a build
            // already played is not launched again.
            Thread.sleep(4000)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun pollingStopsWhenNotPairedAndSkipsFailedDownloads() {
        // With no pairing preferences stored, the service stops itself.
        val unpaired = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        waitFor("the service to stop") { shadowOf(unpaired.get()).isStoppedBySelf }
        unpaired.destroy()

        // An IDE whose build link answers with an HTTP error.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${broken.address.port}"
        val downloads = AtomicInteger()
        // Every path returns the same poll body, which names a plugin. Paths under /storage get
        // 404 and are counted, so the count is the number of download attempts.
        broken.createContext("/") { exchange ->
            val body = "{\"success\":true,\"has_plugin\":true,\"plugin\":{\"plugin_name\":\"Gone\",\"ppk_url\":\"$url/storage/x.ppk\"}}"
            val status = if (exchange.requestURI.path.startsWith("/storage")) 404.also { downloads.incrementAndGet() } else 200
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        broken.start()
        prefs.edit().putString("pairing_code", "AB12CD").putString("server_url", url).putBoolean("is_paired", true).apply()
        // Two start commands plus the 300 ms wait still lead to exactly one download and no
        // launch, and no partial Gone.ppk is left behind.
        val service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        try {
            waitFor("a download") { downloads.get() > 0 }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, downloads.get())
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(File(app.filesDir, "plugins/Gone.ppk").exists())
        } finally {
            service.destroy()
            broken.stop(0)
        }
    }

    @Test
    fun fetchesAndExtractsFromServer() {
        ide.build("p1", "Hello")
        val data = PPKExtractor.fetchFromServer(ide.url, "p1", "Hello")!!
        // fetchFromServer reads the project's .inc and .html sources, not the package's. The
        // package's own .inc differs, as the extractFromUrl check below shows.
        assertEquals("var x = \"a\\nb\";\n", data.incCode)
        assertEquals("<p>doc</p>", data.htmlDoc)
        assertEquals("${ide.url}/storage/projects/p1/build/Hello.ppk", data.ppkUrl)
        val contents = PPKExtractor.extractFromUrl(app, data.ppkUrl, "Hello")!!
        assertEquals("function hello() { return 1; }", contents.incCode)
        assertEquals("asset text", File(contents.extractDir, "assets/info.txt").readText())
        // An unknown project yields null rather than an exception.
        assertNull(PPKExtractor.fetchFromServer(ide.url, "none", "Hello"))
    }
}
