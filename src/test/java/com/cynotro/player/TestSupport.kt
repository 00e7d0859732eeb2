package com.cynotro.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [done] holds, for work that the app hands to its own threads. */
fun waitFor(what: String, rounds: Int = 500, done: () -> Boolean) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("Timed out waiting for $what")
}

/** The launcher's activity, MainActivity, from the manifest's launcher entry, started by [intent] or as the launcher does. */
fun launchMain(intent: Intent? = null): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(launcher.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent ?: launcher).setup()
}

/** Starts the runner with its caller's intent and waits until it has played or failed. */
fun startRunner(intent: Intent): PluginRunnerActivity {
    intent.setClass(RuntimeEnvironment.getApplication(), PluginRunnerActivity::class.java)
    val runner = Robolectric.buildActivity(PluginRunnerActivity::class.java, intent).setup().get()
    waitFor("the runner") { runner.findViewById<View>(R.id.runner_loading).visibility == View.GONE }
    return runner
}

/** Types the server URL and code on the pairing screen and presses Pair. */
fun typeAndPair(screen: Activity, url: String, code: String) {
    screen.findViewById<EditText>(R.id.edt_server_url).setText(url)
    screen.findViewById<EditText>(R.id.edt_pairing_code).setText(code)
    screen.findViewById<View>(R.id.btn_pair).performClick()
}

/** A zip, as a .ppk or a plugin jar is, with the given entries. */
fun zip(entries: Map<String, Any>): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        entries.forEach { (name, content) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(content as? ByteArray ?: content.toString().toByteArray())
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}

/** A package with .inc, a jar holding classes.dex, and .html and an asset in subfolders. */
fun samplePpk(file: File): File = file.apply {
    parentFile.mkdirs()
    writeBytes(zip(mapOf(
        "Hello.inc" to "function hello() { return 1; }",
        "doc/Hello.html" to "<html><body>Hello page</body></html>",
        "plugin.jar" to zip(mapOf("classes.dex" to "dex")),
        "assets/info.txt" to "asset text"
    )))
}

/** The IDE stand-in of stubs/ide-server, started as the README starts it, on a free port. */
class IdeStandIn(code: String = "AB12CD") : Closeable {
    val dir: File = Files.createTempDirectory("ide").toFile()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/ide-server/IdeServer.java", "0", dir.path, code
    ).redirectErrorStream(true).start()
    val url: String = Regex("http://\\S+").find(process.inputStream.bufferedReader().readLine())!!.value

    /** A project with its sources and a build of them, as the IDE keeps it. */
    fun build(projectId: String, name: String): File {
        File(dir, "projects/$projectId/build").mkdirs()
        File(dir, "projects/$projectId/$name.inc").writeText("var x = \"a\\nb\";\n")
        File(dir, "projects/$projectId/$name.html").writeText("<p>doc</p>")
        return samplePpk(File(dir, "projects/$projectId/build/$name.ppk"))
    }

    override fun close() = process.destroy()
}

/** A plugin class as a package's jar holds it; PluginClassLoader finds it on the test class path. */
class SamplePlugin {
    companion object {
        var lastBundle: Bundle? = null
        var lastObject: Any? = null
        var released = false
    }

    private lateinit var context: Context
    private lateinit var parent: Any

    fun Init(context: Context, parent: Any, plugDir: String) {
        this.context = context
        this.parent = parent
    }

    fun CallPlugin(b: Bundle): String {
        lastBundle = b
        when (b.getString("cmd")) {
            "callScript" -> callParent("CallScript", Bundle().apply {
                putString("cmd", "onResult"); putString("p1", "a\"b"); putBoolean("p2", true)
            })
            "execScript" -> callParent("ExecScript", "start()")
        }
        return "done:" + b.getString("cmd")
    }

    fun CallPlugin(b: Bundle, obj: Any?): String {
        lastBundle = b
        lastObject = obj
        return "obj:" + b.getString("cmd")
    }

    fun CreateObject(b: Bundle): Any = TextView(context).apply { text = b.getString("p1") }

    fun Release() {
        released = true
    }

    private fun callParent(name: String, arg: Any) =
        parent.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(parent, arg)
}
