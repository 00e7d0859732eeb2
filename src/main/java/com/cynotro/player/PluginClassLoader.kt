package com.cynotro.player

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import dalvik.system.DexClassLoader
import java.io.File
import java.lang.reflect.Method
import java.util.jar.JarFile

/**
 * Loads and manages a ppk plugin (JAR with DEX) at runtime.
 * 
 * Plugin contract:
 *   - DexClassLoader loads the plugin class from a JAR
 *   - Plugin.Init(context, parent, plugDir) or Plugin.Init(context, parent) is called
 *   - Plugin.CallPlugin(Bundle) / CallPlugin(Bundle, Object) dispatch commands
 *   - Plugin.CreateObject(Bundle) creates native objects, Plugin.Release() frees resources
 *   - parent.CallScript(Bundle) calls back a JavaScript function in the WebView
 *   - parent.ExecScript(jsCode) to inject JS into WebView
 *   - parent.GetObject(id) returns a native object created via CreateObject
 */
class PluginClassLoader(
    private val context: Context,
    private val webView: WebView
) {
    companion object {
        private const val TAG = "PluginClassLoader"
    }

    private var pluginInstance: Any? = null
    private var callPluginMethod: Method? = null
    private var callPluginWithObjMethod: Method? = null
    private var createObjectMethod: Method? = null
    private var releaseMethod: Method? = null
    private var pluginClassName: String = ""
    var pluginExtractDir: String = ""

    // Track native objects created via CreateObject for SendObj/GetObj
    private val nativeObjects = mutableMapOf<String, Any>()
    private var objectCounter = 0

    /**
     * Load a plugin from a JAR/DEX file.
     * @param jarFile The .jar file containing classes.dex with the plugin class
     * @param className Fully qualified class name of the plugin
     * @return Error string or null on success
     */
    fun loadPlugin(jarFile: File, className: String): String? {
        pluginClassName = className
        Log.d(TAG, "=== LOADING PLUGIN ===")
        Log.d(TAG, "Class: $className")
        Log.d(TAG, "JAR path: ${jarFile.absolutePath}")

        if (!jarFile.exists()) {
            val err = "JAR file not found: ${jarFile.absolutePath}"
            Log.e(TAG, err)
            return err
        }

        Log.d(TAG, "JAR size: ${jarFile.length()} bytes")

        // Check JAR integrity
        try {
            JarFile(jarFile).use { jar ->
                val entries = java.util.Collections.list(jar.entries())
                Log.d(TAG, "JAR entries (${entries.size}):")
                entries.forEach { entry ->
                    Log.d(TAG, "  - ${entry.name} (${entry.size} bytes)")
                }
                val hasDex = entries.any { it.name == "classes.dex" }
                if (!hasDex) {
                    val err = "JAR does not contain classes.dex! Entries: ${entries.map { it.name }}"
                    Log.e(TAG, err)
                    return err
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not inspect JAR contents: ${e.message}")
        }

        // Load class via DexClassLoader
        val pluginClass: Class<*>
        try {
            // Copy JAR to a read-only location for DexClassLoader
            val readOnlyDir = File(context.codeCacheDir, "plugin_dex")
            if (!readOnlyDir.exists()) readOnlyDir.mkdirs()
            val readOnlyJar = File(readOnlyDir, jarFile.name)
            jarFile.copyTo(readOnlyJar, overwrite = true)
            readOnlyJar.setWritable(false)
            readOnlyDir.setWritable(false)
            Log.d(TAG, "Copied JAR to read-only: ${readOnlyJar.absolutePath} (${readOnlyJar.length()} bytes, w=${readOnlyJar.canWrite()})")

            val optimizedDir = File(context.codeCacheDir, "dex_opt")
            if (!optimizedDir.exists()) optimizedDir.mkdirs()
            Log.d(TAG, "DEX opt dir: ${optimizedDir.absolutePath}")

            val dexClassLoader = DexClassLoader(
                readOnlyJar.absolutePath,
                optimizedDir.absolutePath,
                null,
                context.classLoader
            )

            pluginClass = dexClassLoader.loadClass(className)
            Log.d(TAG, "Class loaded successfully: ${pluginClass.name}")

            // Make dir and copy writable again
            readOnlyDir.setWritable(true)
            readOnlyJar.setWritable(true)

            val methods = pluginClass.declaredMethods.map { m -> "${m.name}(${m.parameterTypes.joinToString { t -> t.simpleName }})" }
            Log.d(TAG, "Plugin methods: $methods")
        } catch (e: Exception) {
            File(context.codeCacheDir, "plugin_dex").setWritable(true)
            val err = "DexClassLoader failed: ${e.message}"
            Log.e(TAG, err, e)
            return err
        }

        // Instantiate
        try {
            pluginInstance = pluginClass.getDeclaredConstructor().newInstance()
            Log.d(TAG, "Plugin instantiated")
        } catch (e: Exception) {
            val err = "Constructor failed: ${e.message}"
            Log.e(TAG, err, e)
            return err
        }

        // Find methods (all optional)
        callPluginMethod = try {
            pluginClass.getMethod("CallPlugin", Bundle::class.java)
        } catch (e: NoSuchMethodException) { null }
        callPluginWithObjMethod = try {
            pluginClass.getMethod("CallPlugin", Bundle::class.java, Any::class.java)
        } catch (e: NoSuchMethodException) { null }
        createObjectMethod = try {
            pluginClass.getMethod("CreateObject", Bundle::class.java)
        } catch (e: NoSuchMethodException) { null }
        releaseMethod = try {
            pluginClass.getMethod("Release")
        } catch (e: NoSuchMethodException) { null }

        Log.d(TAG, "Methods: CallPlugin=${callPluginMethod != null}, CallPlugin+obj=${callPluginWithObjMethod != null}, CreateObject=${createObjectMethod != null}")

        // Create parent bridge object and call Init(context, parent, plugDir)
        val parent = createParentBridge()
        var initCalled = false

        // Try Init(Context, Object, String) first — 3-arg version
        try {
            val initMethod = pluginClass.getMethod("Init", Context::class.java, Any::class.java, String::class.java)
            val dir = if (pluginExtractDir.isNotEmpty()) pluginExtractDir else "${context.filesDir.absolutePath}/plugins/${className.substringAfterLast('.')}"
            initMethod.invoke(pluginInstance, context, parent, dir)
            Log.d(TAG, "Plugin initialized with 3-arg Init (plugDir=$dir)")
            initCalled = true
        } catch (e: NoSuchMethodException) {
            // 3-arg not available, try 2-arg
            Log.d(TAG, "No 3-arg Init, trying 2-arg")
        } catch (e: Exception) {
            val cause = e.cause ?: e
            Log.w(TAG, "3-arg Init failed: ${cause.message}", e)
            return "Init failed: ${cause.message}"
        }

        if (!initCalled) {
            // Try Init(Context, Object) 2-arg version
            try {
                val initMethod2 = pluginClass.getMethod("Init", Context::class.java, Any::class.java)
                initMethod2.invoke(pluginInstance, context, parent)
                Log.d(TAG, "Plugin initialized with 2-arg Init")
            } catch (e: Exception) {
                val cause = e.cause ?: e
                Log.w(TAG, "Init warning: ${cause.message}", e)
                if (e !is NoSuchMethodException) return "Init failed: ${cause.message}"
            }
        }

        return null
    }

    /**
     * Call CallPlugin on the loaded plugin.
     * Builds Bundle{cmd, p1, p2, ...} and passes it to CallPlugin(Bundle) or CallPlugin(Bundle, null).
     */
    fun callPlugin(cmd: String, vararg params: String?): String? {
        if (pluginInstance == null) {
            Log.e(TAG, "Plugin not loaded, cannot call: $cmd")
            return null
        }

        return try {
            val bundle = Bundle()
            bundle.putString("cmd", cmd)
            params.forEachIndexed { i, v ->
                val key = "p${i + 1}"
                if (v != null) {
                    // Preserve types: try Boolean, then Float, else String
                    when {
                        v.equals("true", ignoreCase = true) || v.equals("false", ignoreCase = true) ->
                            bundle.putBoolean(key, v.toBoolean())
                        v.toDoubleOrNull() != null ->
                            bundle.putFloat(key, v.toFloat())
                        else ->
                            bundle.putString(key, v)
                    }
                }
            }
            Log.d(TAG, "CallPlugin: cmd=$cmd, params=${params.joinToString()}")

            val result = if (callPluginMethod != null) {
                callPluginMethod!!.invoke(pluginInstance, bundle) as? String
            } else if (callPluginWithObjMethod != null) {
                callPluginWithObjMethod!!.invoke(pluginInstance, bundle, null) as? String
            } else {
                Log.e(TAG, "No CallPlugin method found")
                null
            }
            Log.d(TAG, "CallPlugin result: $result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "CallPlugin error for cmd=$cmd", e)
            "error:${e.cause?.message ?: e.message}"
        }
    }

    /**
     * Call CallPlugin with a base64-encoded image.
     * SendImg(cmd, base64ImgData) -> Bundle{cmd, img(byte[])} -> CallPlugin(Bundle)
     */
    fun callPluginWithImg(cmd: String, base64ImgData: String): String? {
        if (pluginInstance == null) {
            Log.e(TAG, "Plugin not loaded, cannot SendImg: $cmd")
            return null
        }
        return try {
            val bundle = Bundle()
            bundle.putString("cmd", cmd)
            val imgBytes = Base64.decode(base64ImgData, Base64.DEFAULT)
            bundle.putByteArray("img", imgBytes)
            Log.d(TAG, "CallPlugin+Img: cmd=$cmd, imgBytes=${imgBytes.size}")

            val result = if (callPluginMethod != null) {
                callPluginMethod!!.invoke(pluginInstance, bundle) as? String
            } else if (callPluginWithObjMethod != null) {
                callPluginWithObjMethod!!.invoke(pluginInstance, bundle, null) as? String
            } else {
                null
            }
            Log.d(TAG, "CallPlugin+Img result: $result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "CallPlugin+Img error for cmd=$cmd", e)
            "error:${e.cause?.message ?: e.message}"
        }
    }

    /**
     * Call CallPlugin with a native object reference.
     * SendObj(cmd, objId, params...) → Bundle + native object → CallPlugin(Bundle, Object)
     */
    fun callPluginWithObj(cmd: String, objId: String, vararg params: String?): String? {
        if (pluginInstance == null) {
            Log.e(TAG, "Plugin not loaded, cannot SendObj: $cmd")
            return null
        }

        val nativeObj = nativeObjects[objId]
        if (nativeObj == null) {
            Log.e(TAG, "Native object not found for SendObj: $objId")
            return "error:object not found: $objId"
        }

        return try {
            val bundle = Bundle()
            bundle.putString("cmd", cmd)
            params.forEachIndexed { i, v ->
                val key = "p${i + 1}"
                if (v != null) bundle.putString(key, v)
            }

            Log.d(TAG, "CallPlugin+Obj: cmd=$cmd, obj=$objId (${nativeObj.javaClass.name})")

            val result = if (callPluginWithObjMethod != null) {
                callPluginWithObjMethod!!.invoke(pluginInstance, bundle, nativeObj) as? String
            } else if (callPluginMethod != null) {
                // Fallback: CallPlugin(Bundle) without the object
                Log.w(TAG, "No CallPlugin(Bundle,Object) method, falling back to CallPlugin(Bundle)")
                callPluginMethod!!.invoke(pluginInstance, bundle) as? String
            } else {
                null
            }
            Log.d(TAG, "CallPlugin+Obj result: $result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "CallPlugin+Obj error for cmd=$cmd", e)
            "error:${e.cause?.message ?: e.message}"
        }
    }

    /**
     * Create a native object via the plugin's CreateObject method.
     */
    fun createObject(type: String, vararg params: String?): String? {
        if (pluginInstance == null) {
            Log.e(TAG, "Plugin not loaded, cannot create: $type")
            return null
        }

        val method = createObjectMethod
        if (method == null) {
            Log.e(TAG, "No CreateObject method found")
            return null
        }

        return try {
            val bundle = Bundle()
            bundle.putString("type", type)
            params.forEachIndexed { i, v ->
                val key = "p${i + 1}"
                if (v != null) {
                    if (v.toFloatOrNull() != null) {
                        bundle.putFloat(key, v.toFloat())
                    } else {
                        bundle.putString(key, v)
                    }
                }
            }
            Log.d(TAG, "CreateObject: type=$type, params=${params.joinToString()}")
            val result = method.invoke(pluginInstance, bundle)
            if (result != null) {
                // Store the native object for later SendObj/GetObj calls
                val objId = "nobj_${++objectCounter}"
                nativeObjects[objId] = result
                Log.d(TAG, "Created native object: $objId (${result.javaClass.name})")
                // Views are shown in the overlay
                if (result is View) {
                    addNativeViewToOverlay(objId, result)
                }
                objId
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "CreateObject error for type=$type", e)
            null
        }
    }

    /**
     * Call a method on a native object (for SendObj/GetObj from JS).
     */
    fun callNativeObjectMethod(objId: String, methodName: String, vararg args: String?): String? {
        val obj = nativeObjects[objId]
        if (obj == null) {
            Log.e(TAG, "Native object not found: $objId")
            return null
        }

        return try {
            val methods = obj.javaClass.methods
            // The overload whose arity matches and whose parameters take the arguments, String-typed ones first
            val method = methods.filter { m ->
                m.name == methodName && m.parameterTypes.size == args.size && m.parameterTypes.withIndex().all { (i, t) ->
                    t.isAssignableFrom(String::class.java) || t.isPrimitive && (args[i]?.toDoubleOrNull() ?: args[i]?.toBooleanStrictOrNull()) != null
                }
            }.maxByOrNull { m -> m.parameterTypes.count { it.isAssignableFrom(String::class.java) } }
                ?: methods.find { it.name == methodName }
            if (method == null) {
                Log.e(TAG, "Method not found: $methodName on ${obj.javaClass.name}")
                return null
            }

            val paramTypes = method.parameterTypes
            // Extra arguments are skipped; a null argument stays null in its place
            val convertedArgs = ArrayList<Any?>()
            args.forEachIndexed { i, arg ->
                if (i < paramTypes.size) {
                    convertedArgs.add(arg?.let { convertArg(it, paramTypes[i]) })
                }
            }

            val result = method.invoke(obj, *convertedArgs.toTypedArray())
            result?.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error calling $methodName on $objId", e)
            null
        }
    }

    /**
     * Release plugin resources.
     */
    fun release() {
        try {
            releaseMethod?.invoke(pluginInstance)
        } catch (e: Exception) {
            Log.e(TAG, "Release error", e)
        }
        // Clean up native objects
        nativeObjects.values.forEach { obj ->
            if (obj is View && obj.parent != null) {
                (obj.parent as? ViewGroup)?.removeView(obj)
            }
        }
        nativeObjects.clear()
        pluginInstance = null
    }

    fun isLoaded(): Boolean = pluginInstance != null
    fun getClassName(): String = pluginClassName

    /**
     * Create the parent bridge object with CallScript, ExecScript and GetObject methods.
     * These are the Android-side methods that the plugin can call back.
     */
    private fun createParentBridge(): Any {
        return object {
            /**
             * Plugin calls parent.CallScript(Bundle{cmd or callback, p1, p2, ...})
             * This dispatches to a JavaScript function on the WebView.
             */
            fun CallScript(b: Bundle) {
                val callbackName = b.getString("cmd") ?: b.getString("callback") ?: return
                Log.d(TAG, "CallScript: $callbackName")
                val args = ArrayList<String>()
                var i = 1
                while (true) {
                    val p = "p$i"
                    if (!b.containsKey(p)) break
                    val v = b.get(p)
                    when (v) {
                        is String -> args.add("\"${escapeJS(v)}\"")
                        is Boolean -> args.add(v.toString())
                        is Float -> args.add(v.toString())
                        is Int -> args.add(v.toString())
                        is Double -> args.add(v.toString())
                        else -> args.add("\"${escapeJS(v.toString())}\"")
                    }
                    i++
                }
                val js = "$callbackName(${args.joinToString(",")})"
                Log.d(TAG, "Executing JS callback: $js")
                (context as? Activity)?.runOnUiThread {
                    webView.evaluateJavascript(js, null)
                }
            }

            /**
             * Plugin calls parent.ExecScript(jsCode)
             * This injects JavaScript directly into the WebView.
             */
            fun ExecScript(code: String) {
                Log.d(TAG, "ExecScript: ${code.take(100)}")
                (context as? Activity)?.runOnUiThread {
                    webView.evaluateJavascript(code, null)
                }
            }

            /**
             * Plugin calls parent.GetObject(id) to retrieve a native object by ID.
             */
            fun GetObject(id: String): Any? {
                Log.d(TAG, "GetObject: $id")
                return nativeObjects[id]
            }
        }
    }

    /**
     * Add a native Android View to the overlay layout on top of WebView.
     * Called when CreateObject returns a View.
     */
    private fun addNativeViewToOverlay(objId: String, view: View) {
        (context as? Activity)?.runOnUiThread {
            try {
                // Find the root container
                val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content)
                // Add overlay container if not already present
                var overlay = rootView.findViewWithTag<FrameLayout>("native_overlay")
                if (overlay == null) {
                    overlay = FrameLayout(context).apply {
                        tag = "native_overlay"
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        isClickable = false
                        isFocusable = false
                    }
                    rootView.addView(overlay)
                }
                // Tag the view with its objId
                view.tag = objId
                // Add the native view with LayoutParams
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                overlay.addView(view, lp)
                Log.d(TAG, "Added native view to overlay: $objId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add native view to overlay", e)
            }
        }
    }

    /**
     * Convert string argument to the parameter type (for reflection calls).
     */
    private fun convertArg(value: String, targetType: Class<*>): Any? {
        return when (targetType) {
            String::class.java -> value
            Int::class.java, Integer.TYPE -> value.toIntOrNull() ?: 0
            Float::class.java, java.lang.Float.TYPE -> value.toFloatOrNull() ?: 0f
            Double::class.java, java.lang.Double.TYPE -> value.toDoubleOrNull() ?: 0.0
            Boolean::class.java, java.lang.Boolean.TYPE -> value.toBoolean()
            Long::class.java, java.lang.Long.TYPE -> value.toLongOrNull() ?: 0L
            else -> value
        }
    }

    /**
     * Escape string for safe JavaScript string literal.
     */
    private fun escapeJS(str: String): String {
        return str
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
}
