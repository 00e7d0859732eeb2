package com.cynotro.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cynotro.player.databinding.ActivityPluginRunnerBinding
import java.io.File
import java.util.concurrent.Executors

/**
 * Plays a plugin package (.ppk) in a WebView with the [PlayerJSInterface] bridge.
 *
 * The package comes from the intent: ppk_path (from PollingService), a content: or file: data URI
 * (a .ppk opened directly), ppk_url, or server_url with project_id and plugin_name. The same names
 * may arrive as the query parameters of a ppkplayer: link forwarded by MainActivity.
 */
class PluginRunnerActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "PluginRunner"
    }

    private lateinit var binding: ActivityPluginRunnerBinding
    /** Network and extraction run here, off the main thread. */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var pluginClassLoader: PluginClassLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPluginRunnerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.runnerBtnRetry.setOnClickListener { load() }
        binding.runnerBtnClose.setOnClickListener { finish() }

        load()
    }

    override fun onDestroy() {
        pluginClassLoader?.release()
        executor.shutdownNow()
        super.onDestroy()
    }

    /** An intent extra, else the query parameter of the same name on a hierarchical data URI. */
    private fun param(name: String): String? {
        val data = intent.data
        return intent.getStringExtra(name)?.takeIf { it.isNotEmpty() }
            ?: data?.takeIf { it.isHierarchical }?.getQueryParameter(name)?.takeIf { it.isNotEmpty() }
    }

    private fun load() {
        binding.runnerError.visibility = View.GONE
        binding.runnerLoading.visibility = View.VISIBLE
        binding.runnerStatus.text = "Loading plugin..."

        executor.execute {
            val result = try {
                extract()
            } catch (e: Exception) {
                Log.e(TAG, "Load failed", e)
                Result.failure(e)
            }
            handler.post {
                if (isDestroyed) return@post
                result.fold({ play(it) }, { showError(it.message ?: it.toString()) })
            }
        }
    }

    private fun extract(): Result<PPKExtractor.PPKContents> {
        val name = param("plugin_name")
        val ppkPath = param("ppk_path")
        val data = intent.data
        val ppkUrl = param("ppk_url")
        val serverUrl = param("server_url")
        val projectId = param("project_id")

        val contents = when {
            ppkPath != null -> {
                val file = File(ppkPath)
                PPKExtractor.extractFromFile(this, file, name ?: file.nameWithoutExtension)
            }
            data != null && (data.scheme == "content" || data.scheme == "file") ->
                PPKExtractor.extractFromUri(this, data, name ?: ppkName(data.lastPathSegment))
            ppkUrl != null ->
                PPKExtractor.extractFromUrl(this, ppkUrl, name ?: ppkName(Uri.parse(ppkUrl).lastPathSegment))
            serverUrl != null && projectId != null && name != null -> {
                val server = PPKExtractor.fetchFromServer(serverUrl, projectId, name)
                    ?: return Result.failure(Exception("Could not fetch $name from $serverUrl"))
                PPKExtractor.extractFromUrl(this, server.ppkUrl, name)
            }
            else -> return Result.failure(Exception("No plugin package to play"))
        }
        return when {
            contents == null -> Result.failure(Exception("Could not open plugin package"))
            contents.htmlDoc.isEmpty() && contents.incCode.isEmpty() ->
                Result.failure(Exception("The plugin package holds nothing to play"))
            else -> Result.success(contents)
        }
    }

    /** The name of a .ppk file from the last segment of its path. */
    private fun ppkName(segment: String?): String =
        segment?.substringAfterLast('/')?.removeSuffix(".ppk") ?: ""

    private fun play(contents: PPKExtractor.PPKContents) {
        val webView = binding.runnerWebview
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true

        val loader = PluginClassLoader(this, webView)
        pluginClassLoader = loader
        val jsInterface = PlayerJSInterface(
            this,
            onClose = { runOnUiThread { finish() } },
            onLog = { message -> runOnUiThread { binding.runnerStatus.text = message } }
        )
        jsInterface.pluginClassLoader = loader
        webView.addJavascriptInterface(jsInterface, PlayerJSInterface.INTERFACE_NAME)

        // The base URL is the extraction folder, so the page's relative paths reach the package's files.
        val page = "${contents.htmlDoc}\n<script>\n${contents.incCode}\n</script>\n"
        val baseUrl = Uri.fromFile(contents.extractDir).toString() + "/"
        webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null)

        binding.runnerLoading.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.runnerLoading.visibility = View.GONE
        binding.runnerErrorText.text = message
        binding.runnerError.visibility = View.VISIBLE
    }
}
