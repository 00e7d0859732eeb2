package com.cynotro.player

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File

/**
 * JavaScript-to-Native bridge for the Player WebView.
 *
 * This interface is injected into the WebView via [addJavascriptInterface],
 * enabling JS code to call native functions
 * through `window.PPKPlayer.methodName(args)`.
 *
 * Features:
 * - Load and call parser plugins via [PluginClassLoader]
 * - Return files from the plugin's extract dir as sync JS strings
 * - UI feedback: Toast, alert, vibrate
 * - Platform info
 * - Device and screen information
 */
class PlayerJSInterface(
    private val context: Context,
    private val onClose: () -> Unit,
    private val onLog: (String) -> Unit
) {
    /** Loader used for all plugin calls; set by the host */
    var pluginClassLoader: PluginClassLoader? = null

    companion object {
        /** Tag for logging */
        const val TAG = "PlayerJS"
        const val INTERFACE_NAME = "PPKPlayer"
    }

    // ────────────────────── Plugin lifecycle ──────────────────────

    /**
     * Load a plugin and record the jar's directory as extract root for file reads.
     * @param className  Plugin class name
     * @param jarPath    Absolute path to the plugin jar, inside the plugin directory
     * @return "ok" on success, "error:msg" on failure
     */
    @JavascriptInterface
    fun initPlugin(className: String, jarPath: String): String {
        Log.d(TAG, "initPlugin: class=$className, jar=$jarPath")
        val loader = pluginClassLoader
            ?: return "error:PluginClassLoader not set"

        val jarFile = File(jarPath)
        if (!jarFile.canonicalPath.startsWith(File(getPluginDir()).canonicalPath + File.separator)) {
            return "error:JAR outside the plugin directory: $jarPath"
        }
        loader.pluginExtractDir = jarFile.parentFile?.absolutePath ?: ""
        val error = loader.loadPlugin(jarFile, className)

        return if (error == null) {
            onLog("Plugin loaded: $className")
            "ok"
        } else {
            onLog("Plugin load issue: $error")
            "error:$error"
        }
    }

    /**
     * Check if a plugin is currently loaded.
     */
    @JavascriptInterface
    fun isPluginLoaded(): Boolean {
        return pluginClassLoader?.isLoaded() == true
    }

    // ────────────────────── Plugin send (sync) ──────────────────────

    /**
     * Synchronous plugin call.
     * Params are passed through directly as strings — no JSON parsing; null params are dropped.
     *
     * @param cmd       Command string
     * @param p1..p5    Optional string parameters
     * @return Result string, or "" if there is none
     */
    @JavascriptInterface
    fun pluginSend(cmd: String, p1: String?, p2: String?, p3: String?, p4: String?, p5: String?): String {
        Log.d(TAG, "pluginSend: cmd=$cmd, p1=${p1}, p2=${p2}, p3=${p3}")
        val loader = pluginClassLoader ?: return ""
        val params = listOf(p1, p2, p3, p4, p5).filterNotNull().toTypedArray()
        return loader.callPlugin(cmd, *params) ?: ""
    }

    /**
     * Call without parameters.
     */
    @JavascriptInterface
    fun pluginSendSimple(cmd: String): String {
        return pluginSend(cmd, null, null, null, null, null)
    }

    // ────────────────────── Plugin object lifecycle ──────────────────────

    /**
     * Create a native object in the plugin.
     * @return Handle ID string, or "" if there is none
     */
    @JavascriptInterface
    fun pluginCreateObj(type: String, p1: String?, p2: String?, p3: String?): String {
        Log.d(TAG, "pluginCreateObj: type=$type, p1=$p1, p2=$p2, p3=$p3")
        val loader = pluginClassLoader ?: return ""
        val params = listOf(p1, p2, p3).filterNotNull().toTypedArray()
        return loader.createObject(type, *params) ?: ""
    }

    /**
     * Call a method on a native plugin object.
     * @return Result string, or "" if there is none
     */
    @JavascriptInterface
    fun pluginCallObj(objId: String, methodName: String, arg1: String?, arg2: String?, arg3: String?, arg4: String?): String {
        Log.d(TAG, "pluginCallObj: $objId.$methodName($arg1, $arg2, $arg3, $arg4)")
        val loader = pluginClassLoader ?: return ""
        val args = listOf(arg1, arg2, arg3, arg4).filterNotNull().toTypedArray()
        return loader.callNativeObjectMethod(objId, methodName, *args) ?: ""
    }

    // ────────────────────── Plugin release ──────────────────────

    /**
     * Release the loaded plugin.
     */
    @JavascriptInterface
    fun releasePlugin() {
        Log.d(TAG, "releasePlugin")
        pluginClassLoader?.release()
    }

    // ────────────────────── Plugin image call ──────────────────────

    /**
     * Plugin call with image data.
     * Returns any result string.
     * @param cmd       Command
     * @param base64ImgData  Base64-encoded image data
     */
    @JavascriptInterface
    fun pluginSendImg(cmd: String, base64ImgData: String): String {
        Log.d(TAG, "pluginSendImg: cmd=$cmd, imgData=${base64ImgData.length} chars")
        val loader = pluginClassLoader ?: return ""
        return loader.callPluginWithImg(cmd, base64ImgData) ?: ""
    }

    // ────────────────────── Plugin object call ──────────────────────

    /**
     * Plugin call with a native object handle.
     * Returns any result string.
     * @param cmd       Command
     * @param objId     Native object handle ID
     */
    @JavascriptInterface
    fun pluginSendObj(cmd: String, objId: String, p1: String?, p2: String?, p3: String?): String {
        Log.d(TAG, "pluginSendObj: cmd=$cmd, obj=$objId, p1=$p1")
        val loader = pluginClassLoader ?: return ""
        val params = listOf(p1, p2, p3).filterNotNull().toTypedArray()
        return loader.callPluginWithObj(cmd, objId, *params) ?: ""
    }

    // ────────────────────── UI feedback ──────────────────────

    /**
     * Show a toast notification.
     */
    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Show a toast notification (long duration).
     */
    @JavascriptInterface
    fun showToastLong(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Trigger device vibration.
     * @param ms  Duration in milliseconds
     */
    @JavascriptInterface
    fun vibrate(ms: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(ms)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Vibrate failed", e)
        }
    }

    /**
     * Log a message to logcat and the log callback.
     */
    @JavascriptInterface
    fun log(message: String) {
        Log.d(TAG, message)
        onLog(message)
    }

    /**
     * Close the player.
     */
    @JavascriptInterface
    fun closePlayer() {
        onClose()
    }

    // ────────────────────── Native dialog ──────────────────────

    /**
     * Show a native alert dialog with a title and message.
     */
    @JavascriptInterface
    fun alert(title: String, message: String) {
        Handler(context.mainLooper).post {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    // ────────────────────── Device info ──────────────────────

    /**
     * Get device information as a JSON string.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return """{"manufacturer":"${Build.MANUFACTURER}","model":"${Build.MODEL}","sdk":${Build.VERSION.SDK_INT},"release":"${Build.VERSION.RELEASE}"}"""
    }

    /**
     * Get the screen width in pixels.
     */
    @JavascriptInterface
    fun getScreenWidth(): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Get the screen height in pixels.
     */
    @JavascriptInterface
    fun getScreenHeight(): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Get the screen density (for dp/px conversion).
     */
    @JavascriptInterface
    fun getScreenDensity(): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * Get the status bar height in pixels.
     */
    @JavascriptInterface
    fun getStatusBarHeight(): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    // ────────────────────── Platform info ──────────────────────

    /**
     * Return platform name: "android"
     */
    @JavascriptInterface
    fun getPlatform(): String {
        return "android"
    }

    /**
     * Get app version name.
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    // ────────────────────── Plugin directory ──────────────────────

    /**
     * Get the plugin directory path.
     */
    @JavascriptInterface
    fun getPluginDir(): String {
        return PPKPlayerApp.getPluginsDir(context.applicationContext as PPKPlayerApp).absolutePath
    }

    /**
     * Read a file from the loaded plugin's extract dir as UTF-8 text (synchronous).
     * JS calls: PPKPlayer.getExtractedFile("play.html") → returns file content as string.
     * Returns "" if the file is missing, too large or unreadable.
     */
    @JavascriptInterface
    fun getExtractedFile(filename: String): String {
        val loader = pluginClassLoader ?: return ""
        val extractDir = loader.pluginExtractDir ?: return ""
        if (extractDir.isEmpty()) return ""
        return try {
            val base = File(extractDir).canonicalFile
            val f = File(base, filename).canonicalFile
            if (!f.path.startsWith(base.path + File.separator)) return ""
            if (f.exists() && f.isFile && f.length() < 1_000_000) { // 1MB limit
                f.readText(Charsets.UTF_8)
            } else ""
        } catch (e: Exception) {
            Log.e(TAG, "getExtractedFile($filename) error", e)
            ""
        }
    }

    /**
     * Copy text to the system clipboard.
     */
    @JavascriptInterface
    fun copyToClipboard(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("PPK Player", text)
        clipboard.setPrimaryClip(clip)
        showToast("Copied to clipboard")
    }

    /**
     * Open a URL with the system's view handler.
     */
    @JavascriptInterface
    fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open URL: $url", e)
        }
    }
}
