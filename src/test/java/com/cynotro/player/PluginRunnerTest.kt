/*
 * Plays sample packages through PluginRunnerActivity and drives the PlayerJSInterface bridge that
 * the runner registers on its WebView. startRunner waits until the loading view hides, so each
 * test sees either the loaded page or the error view. page reads the last loadDataWithBaseURL
 * call, and bridge() reads the registered interface. Packages are extracted to
 * filesDir/plugins/<name>.
 */
package com.cynotro.player

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PluginRunnerTest {
    private val app = RuntimeEnvironment.getApplication() as PPKPlayerApp
    private val pluginsDir = File(app.filesDir, "plugins")

    private fun <T : View> PluginRunnerActivity.view(id: Int): T = findViewById(id)
    /**
     * baseUrl and data are those of the runner's latest loadDataWithBaseURL call.
     */
    private val PluginRunnerActivity.page get() = shadowOf(view<WebView>(R.id.runner_webview)).lastLoadDataWithBaseURL
    private fun PluginRunnerActivity.bridge() =
        shadowOf(view<WebView>(R.id.runner_webview)).getJavascriptInterface(PlayerJSInterface.INTERFACE_NAME) as PlayerJSInterface

    /**
     * The package lives outside the plugins folder, but is extracted to plugins/Hello because
     * plugin_name is given.
     */
    private fun playFromPath(): PluginRunnerActivity {
        val ppk = samplePpk(File(app.cacheDir, "received/Hello.ppk"))
        return startRunner(Intent().putExtra("ppk_path", ppk.path).putExtra("plugin_name", "Hello").putExtra("project_id", "p1"))
    }

    @Test
    fun playsPackageFromPath() {
        val runner = playFromPath()
        val dir = File(pluginsDir, "Hello")
        // The trailing slash makes relative paths in the page resolve inside the folder.
        assertEquals(Uri.fromFile(dir).toString() + "/", runner.page.baseUrl)
        assertTrue(runner.page.data.startsWith("<html><body>Hello page</body></html>"))
        // The .inc code follows the HTML inside a script block.
        assertTrue(runner.page.data.contains("<script>\nfunction hello() { return 1; }\n</script>"))
        assertEquals("asset text", File(dir, "assets/info.txt").readText())
        assertTrue(File(dir, "plugin.jar").isFile)
        assertTrue(runner.view<WebView>(R.id.runner_webview).settings.javaScriptEnabled)
        assertTrue(runner.bridge().pluginClassLoader != null)
    }

    @Test
    fun playsFromContentUriAndIdeLink() {
        val uri = Uri.parse("content://downloads/Hello.ppk")
        shadowOf(app.contentResolver).registerInputStream(uri, samplePpk(File(app.cacheDir, "Hello.ppk")).inputStream())
        // With no plugin_name, the name comes from the URI's last segment: Hello.ppk becomes
        // Hello.
        assertEquals(Uri.fromFile(File(pluginsDir, "Hello")).toString() + "/", startRunner(Intent(Intent.ACTION_VIEW, uri)).page.baseUrl)

        IdeStandIn().use { ide ->
            ide.build("p1", "Demo")
            // The server URL is encoded so that it survives as one query parameter. MainActivity
            // forwards the link, and the runner reads the three values from its query.
            val link = "ppkplayer://play?server_url=${Uri.encode(ide.url)}&project_id=p1&plugin_name=Demo"
            launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            val runner = startRunner(shadowOf(app).nextStartedActivity)
            assertTrue(runner.page.data.contains("Hello page"))
            assertEquals("asset text", File(pluginsDir, "Demo/assets/info.txt").readText())
        }
    }

    @Test
    fun showsErrorsWithRetryAndClose() {
        val ppk = File(app.cacheDir, "later/Late.ppk")
        // The three failures are no source at all, an unreachable port and a file that is not a
        // zip. Each shows the error view with some text.
        for (intent in listOf(Intent(), Intent().putExtra("ppk_url", "http://127.0.0.1:1/none.ppk"),
                Intent().putExtra("ppk_path", ppk.apply { parentFile.mkdirs(); writeText("not a zip") }.path))) {
            val failed = startRunner(intent)
            assertEquals(View.VISIBLE, failed.view<View>(R.id.runner_error).visibility)
            assertTrue(failed.view<TextView>(R.id.runner_error_text).text.isNotEmpty())
        }

        // This first load fails because Late.ppk still holds "not a zip". The file is then
        // replaced, and Retry reruns the load from the same intent on the executor.
        val runner = startRunner(Intent().putExtra("ppk_path", ppk.path))
        samplePpk(ppk)
        runner.view<View>(R.id.runner_btn_retry).performClick()
        waitFor("the retry") { runner.view<View>(R.id.runner_loading).visibility == View.GONE }
        assertEquals(View.GONE, runner.view<View>(R.id.runner_error).visibility)
        assertEquals(Uri.fromFile(File(pluginsDir, "Late")).toString() + "/", runner.page.baseUrl)

        val closing = startRunner(Intent())
        closing.view<View>(R.id.runner_btn_close).performClick()
        assertTrue(closing.isFinishing)
    }

    @Test
    fun bridgeReachesThePlugin() {
        val runner = playFromPath()
        val js = runner.bridge()
        val dir = File(pluginsDir, "Hello")
        val plugin = SamplePlugin::class.java.name
        // This jar has no classes.dex, unlike plugin.jar.
        File(dir, "nodex.jar").writeBytes(zip(mapOf("a.txt" to "x")))
        assertTrue(js.initPlugin(plugin, File(dir, "missing.jar").path).startsWith("error:"))
        assertTrue(js.initPlugin(plugin, File(dir, "nodex.jar").path).startsWith("error:"))
        assertTrue(js.initPlugin("no.such.Plugin", File(dir, "plugin.jar").path).startsWith("error:"))
        // The asserts so far need the dex folder under codeCacheDir to exist and be writable by
        // its owner, even after failed loads.
        assertTrue(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(File(app.codeCacheDir, "plugin_dex").toPath()))
        assertFalse(js.isPluginLoaded())

        assertEquals("ok", js.initPlugin(plugin, File(dir, "plugin.jar").path))
        assertTrue(js.isPluginLoaded())
        // The status line comes from the bridge's onLog callback.
        assertEquals("Plugin loaded: $plugin", runner.view<TextView>(R.id.runner_status).text.toString())

        // String parameters become typed Bundle values: "true" a Boolean, "2.5" a Float, "text"
        // stays a String.
        assertEquals("done:add", js.pluginSend("add", "true", "2.5", "text", null, null))
        val sent = SamplePlugin.lastBundle!!
        assertEquals(listOf("add", true, 2.5f, "text"), listOf("cmd", "p1", "p2", "p3").map { sent.get(it) })

        // The view is added on the main thread, so the looper is idled first. It sits in an
        // overlay tagged "native_overlay", under a tag equal to the returned id.
        val id = js.pluginCreateObj("label", "Hi", null, null)
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = runner.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<ViewGroup>("native_overlay")
        val label = overlay.findViewWithTag<TextView>(id)
        assertEquals("Hi", label.text.toString())
        // Methods are called on the view by name, with the string argument converted to each
        // method's type.
        js.pluginCallObj(id, "setAlpha", "0.5", null, null, null)
        assertEquals(0.5f, label.alpha)
        js.pluginCallObj(id, "setText", "12", null, null, null)
        js.pluginCallObj(id, "setTextSize", "20", null, null, null)
        assertEquals("12", label.text.toString())
        assertEquals(20f, label.textSize)
        assertEquals("obj:move", js.pluginSendObj("move", id, "1", null, null))
        assertSame(label, SamplePlugin.lastObject)

        // "AQID" is Base64 for the bytes 1, 2, 3.
        js.pluginSendImg("img", "AQID")
        assertArrayEquals(byteArrayOf(1, 2, 3), SamplePlugin.lastBundle!!.getByteArray("img"))

        val webView = shadowOf(runner.view<WebView>(R.id.runner_webview))
        // The plugin calls CallScript on its parent with a Bundle, which becomes a JS call with
        // the quote escaped. ExecScript passes its string through as script.
        js.pluginSendSimple("callScript")
        assertEquals("onResult(\"a\\\"b\",true)", webView.lastEvaluatedJavascript)
        js.pluginSendSimple("execScript")
        assertEquals("start()", webView.lastEvaluatedJavascript)

        js.releasePlugin()
        assertTrue(SamplePlugin.released)
        assertFalse(js.isPluginLoaded())
    }

    @Test
    fun extractedFilesStayInThePluginFolder() {
        val ppk = File(app.cacheDir, "Slip.ppk")
        // "../escaped.txt" tries to leave the extraction folder.
        ppk.writeBytes(zip(mapOf("Slip.html" to "<p>x</p>", "../escaped.txt" to "bad",
            "plugin.jar" to zip(mapOf("classes.dex" to "dex")), "notes.txt" to "notes")))
        val js = startRunner(Intent().putExtra("ppk_path", ppk.path)).bridge()
        assertFalse(File(pluginsDir, "escaped.txt").exists())

        js.initPlugin(SamplePlugin::class.java.name, File(pluginsDir, "Slip/plugin.jar").path)
        val outside = File(app.filesDir, "plugin.jar").apply { writeBytes(zip(mapOf("classes.dex" to "dex"))) }
        // A jar outside the plugins folder is refused, though it holds a classes.dex.
        assertTrue(js.initPlugin(SamplePlugin::class.java.name, outside.path).startsWith("error:"))
        assertEquals("notes", js.getExtractedFile("notes.txt"))
        // Paths are read relative to the plugin folder. One that climbs out returns an empty
        // string.
        assertEquals("", js.getExtractedFile("../../shared_prefs/ppk_player.xml"))
    }

    @Test
    fun bridgeUiCalls() {
        val runner = playFromPath()
        val js = runner.bridge()
        js.showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        js.copyToClipboard("copied")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text.toString())
        js.openUrl("https://example.com/doc")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/doc", opened.dataString)
        // closePlayer reaches finish() through the onClose callback.
        js.closePlayer()
        assertTrue(runner.isFinishing)
    }
}
