package com.cynotro.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: starts the app in Robolectric as the launcher does and prints what its screens show.
 *   mvn -q test -Dtest=StartApp [-Dpair=URL,CODE [-Dunpair=true]] [-Dopen=LINK_OR_PPK_FILE]
 * With pair, it types URL and CODE on the pairing screen, then runs the polling service for a while
 * and plays what the IDE sends; open hands a ppkplayer: link to MainActivity, or a .ppk to the runner.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var shownToast: CharSequence? = null

    @Test
    fun start() {
        val main = launchMain()
        show("Main screen", main.get())

        System.getProperty("pair")?.split(",")?.let { (url, code) ->
            val pairing = openPairing(main.get())
            typeAndPair(pairing, url, code)
            waitFor("pairing") { pairing.isFinishing || ShadowToast.getTextOfLatestToast() != null }
            show("Pairing screen", pairing)
            main.pause().resume()
            show("Main screen", main.get())
            poll()
            if (System.getProperty("unpair") == "true") {
                val unpairing = openPairing(main.get())
                unpairing.findViewById<View>(R.id.btn_unpair).performClick()
                show("Pairing screen", unpairing)
                main.pause().resume()
                show("Main screen", main.get())
            }
        }

        System.getProperty("open")?.let { target ->
            if (target.startsWith("ppkplayer:")) {
                main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                play(shadowOf(app).nextStartedActivity)
            } else {
                play(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(target).absoluteFile)))
            }
        }
    }

    private fun openPairing(main: Activity): Activity {
        main.findViewById<View>(R.id.btn_pair_ide).performClick()
        return Robolectric.buildActivity(PairingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** Runs PollingService, as the app asked for it, until it launches a plugin or 15 s pass. */
    private fun poll() {
        val request = generateSequence { shadowOf(app).nextStartedService }.lastOrNull() ?: return
        val service = Robolectric.buildService(PollingService::class.java, request).create().startCommand(0, 1)
        println("== Polling the IDE for 15 s")
        runCatching { waitFor("a plugin from the IDE", 750) { shadowOf(app).peekNextStartedActivity() != null } }
        service.destroy()
        shadowOf(app).nextStartedActivity?.let { play(it) }
    }

    private fun play(intent: Intent) {
        val runner = startRunner(intent)
        show("Plugin runner", runner)
        shadowOf(runner.findViewById<WebView>(R.id.runner_webview)).lastLoadDataWithBaseURL?.let {
            println("(page at ${it.baseUrl})\n${it.data}")
        }
    }

    private fun show(title: String, activity: Activity) {
        println("== $title")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is Button -> println("[ ${view.text} ]")
                is TextView -> if (view.text.isNotEmpty()) println(view.text)
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.findViewById(android.R.id.content))
        ShadowToast.getTextOfLatestToast()?.takeIf { it != shownToast }?.let { shownToast = it; println("(toast: $it)") }
    }
}
