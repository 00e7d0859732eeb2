/*
 * Unpacks ZIP-format plugin packages into a per-plugin folder under the app's plugins directory,
 * and reads plugin source and documentation from a server's files API. Content URIs and HTTP
 * downloads are first copied to a fixed-name file in the app's temp directory and then passed to
 * extractFromFile. That method walks the archive once, keeping the text of .inc and .html entries
 * in memory while writing entry files to disk. Failures are logged and returned as null rather
 * than thrown. fetchFromServer does not download the package itself; it returns a URL that can be
 * given to extractFromUrl.
 */
package com.cynotro.player

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Extracts .ppk files (ZIP-based packages).
 * 
 * A .ppk file may contain:
 * - a .inc file (plugin source code)
 * - a .html file (documentation)
 * - an optional .jar file
 * - native binaries and other assets
 * 
 * Also supports fetching plugin data from a server.
 */
object PPKExtractor {

    private const val TAG = "PPKExtractor"

    /**
     * When no entry has the matching suffix, incCode and htmlDoc are empty strings and jarBytes is
     * null; if several entries share a suffix, the last one read wins.
     */
    data class PPKContents(
        val pluginName: String,
        val incCode: String,       // .inc source code
        val htmlDoc: String,       // .html documentation
        val jarBytes: ByteArray?,  // JAR bytes (may be null)
        val extractDir: File       // Directory the package was extracted to
    )

    /**
     * Extract a .ppk file from a content URI.
     */
    fun extractFromUri(context: Context, uri: Uri, pluginName: String): PPKContents? {
        try {
            // A provider that yields no stream ends the call with null before any file is touched.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            val playerApp = context.applicationContext as PPKPlayerApp
            val tempDir = PPKPlayerApp.getTempDir(playerApp)
            // The name is fixed, so each call overwrites the previous received.ppk.
            val tempFile = File(tempDir, "received.ppk")

            tempFile.outputStream().use { output ->
                inputStream.copyTo(output)
            }
            inputStream.close()

            return extractFromFile(context, tempFile, pluginName)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract from URI: $uri", e)
            return null
        }
    }

    /**
     * Download and extract a .ppk file from a URL.
     */
    fun extractFromUrl(context: Context, urlStr: String, pluginName: String): PPKContents? {
        try {
            Log.d(TAG, "Downloading PPK from: $urlStr")
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Both limits are 15 seconds; a timeout throws and is turned into a null result by the
            // catch below.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"

            val playerApp = context.applicationContext as PPKPlayerApp
            val tempDir = PPKPlayerApp.getTempDir(playerApp)
            val tempFile = File(tempDir, "download.ppk")

            // HttpURLConnection throws an IOException here for status codes 400 and up, so error
            // pages are never written to the temp file.
            conn.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            conn.disconnect()

            Log.d(TAG, "Downloaded ${tempFile.length()} bytes")
            return extractFromFile(context, tempFile, pluginName)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download PPK: $urlStr", e)
            return null
        }
    }

    /**
     * Extract contents of a .ppk ZIP file.
     */
    fun extractFromFile(context: Context, ppkFile: File, hintName: String): PPKContents? {
        if (!ppkFile.exists()) {
            Log.e(TAG, "PPK file not found: ${ppkFile.absolutePath}")
            return null
        }

        val playerApp = context.applicationContext as PPKPlayerApp
        val pluginsDir = PPKPlayerApp.getPluginsDir(playerApp)
        // An empty hint falls back to plugin_ followed by the current millisecond count.
        val extractDir = File(pluginsDir, hintName.ifEmpty { "plugin_${System.currentTimeMillis()}" })

        // The separator suffix rejects names that escape the plugins directory, such as "../x",
        // and also names like "." that resolve to the plugins directory itself, which would
        // otherwise be wiped below.
        if (!extractDir.canonicalPath.startsWith(pluginsDir.canonicalPath + File.separator)) {
            Log.e(TAG, "Plugin name resolves outside plugins dir: $hintName")
            return null
        }
        
        // Clean previous extraction
        if (extractDir.exists()) {
            // Old files are removed so that entries dropped from a newer package do not linger.
            extractDir.deleteRecursively()
        }
        extractDir.mkdirs()

        var incCode = ""
        var htmlDoc = ""
        var jarBytes: ByteArray? = null
        // Replaced by the .inc entry's path minus the suffix, so "src/foo.inc" yields "src/foo".
        var detectedName = hintName

        try {
            ZipInputStream(FileInputStream(ppkFile)).use { zis ->
                var entry: ZipEntry? = zis.nextEntry
                while (entry != null) {
                    val name = entry.name
                    Log.d(TAG, "PPK entry: $name (${entry.size} bytes)")

                    // Same rule as the folder check: entries such as "../../x" or "." that resolve
                    // outside or onto extractDir are skipped.
                    val insideDir = File(extractDir, name).canonicalPath
                        .startsWith(extractDir.canonicalPath + File.separator)

                    when {
                        // Entries that would land outside the extraction directory are skipped
                        !insideDir -> {
                            Log.w(TAG, "Skipping entry outside extraction dir: $name")
                        }

                        // .inc file contains the plugin source code
                        name.endsWith(".inc") -> {
                            // readBytes on a ZipInputStream stops at the end of the current entry,
                            // not the whole archive.
                            val content = zis.readBytes()
                            // Leading line breaks are trimmed only in the in-memory copy; the file
                            // on disk gets the raw bytes.
                            incCode = String(content, Charsets.UTF_8).trimStart('\n', '\r')
                            detectedName = name.removeSuffix(".inc")
                            
                            // Also save to disk
                            val incFile = File(extractDir, name)
                            incFile.parentFile?.mkdirs()
                            incFile.writeBytes(content)
                            Log.d(TAG, "Extracted .inc: ${content.size} bytes")
                        }
                        
                        // .html file contains documentation
                        name.endsWith(".html") -> {
                            val content = zis.readBytes()
                            htmlDoc = String(content, Charsets.UTF_8)
                            
                            // Also save to disk
                            val htmlFile = File(extractDir, name)
                            htmlFile.parentFile?.mkdirs()
                            htmlFile.writeBytes(content)
                            Log.d(TAG, "Extracted .html: ${content.size} bytes")
                        }
                        
                        // .jar file
                        name.endsWith(".jar") -> {
                            // The whole JAR is held in memory and also written to disk.
                            jarBytes = zis.readBytes()
                            val jarFile = File(extractDir, name)
                            jarFile.parentFile?.mkdirs()
                            jarFile.writeBytes(jarBytes)
                            Log.d(TAG, "Extracted .jar: ${jarBytes.size} bytes")
                        }
                        
                        // Native binary or asset file
                        else -> {
                            val outFile = File(extractDir, name)
                            outFile.parentFile?.mkdirs()
                            
                            // Directory entries write nothing; their folders appear when a file
                            // beneath them runs mkdirs on its parent.
                            if (!entry.isDirectory) {
                                outFile.outputStream().use { output ->
                                    val buffer = ByteArray(8192)
                                    var totalRead = 0L
                                    var len: Int
                                    // read returns -1 at the end of the current entry, so this
                                    // copies exactly one entry.
                                    while (zis.read(buffer).also { len = it } != -1) {
                                        output.write(buffer, 0, len)
                                        totalRead += len
                                    }
                                    Log.d(TAG, "Extracted asset: $name (${totalRead} bytes)")
                                }
                                
                                // Make binaries executable
                                if (name.contains("arm64") || name.contains("armeabi") || !name.contains(".")) {
                                    // ownerOnly=false sets the execute bit for all users, not just
                                    // the owner.
                                    outFile.setExecutable(true, false)
                                }
                            }
                        }
                    }

                    // Closing the entry before nextEntry skips any bytes left unread in it.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            return PPKContents(
                pluginName = detectedName.ifEmpty { hintName },
                incCode = incCode,
                htmlDoc = htmlDoc,
                jarBytes = jarBytes,
                extractDir = extractDir
            )
        } catch (e: Exception) {
            // A failure partway leaves whatever was already written in extractDir.
            Log.e(TAG, "Failed to extract PPK", e)
            return null
        }
    }

    // ====================================================================
    // Server-based plugin fetching
    // ====================================================================

    data class ServerPluginData(
        val pluginName: String,
        val projectId: String,
        val incCode: String,
        val htmlDoc: String,
        val ppkUrl: String,        // Full URL to download the .ppk
        val serverUrl: String
    )

    /**
     * Fetch plugin data from a server.
     * Gets file content from the files API and builds the PPK download URL.
     * 
     * @param serverUrl Base server URL
     * @param projectId Project ID
     * @param pluginName Plugin name
     */
    fun fetchFromServer(serverUrl: String, projectId: String, pluginName: String): ServerPluginData? {
        return try {
            Log.d(TAG, "Fetching plugin from server: $serverUrl, project: $projectId")

            // 1. Query the project's file list
            val filesUrl = "$serverUrl/api/v1/files.php?project_id=$projectId"
            // This response is only logged; nothing from it is parsed.
            val filesJson = httpGet(filesUrl)
            Log.d(TAG, "Files response: ${filesJson.take(200)}")

            // Parse .inc content (simple extraction from JSON)
            val incUrl = "$serverUrl/api/v1/files.php?project_id=$projectId&file=${pluginName}.inc"
            val incResponse = httpGet(incUrl)
            // A missing or unmatched content field leaves the source empty instead of failing.
            val incCode = extractJsonField(incResponse, "content") ?: ""
            
            // 2. Get .html documentation
            val htmlUrl = "$serverUrl/api/v1/files.php?project_id=$projectId&file=${pluginName}.html"
            val htmlResponse = httpGet(htmlUrl)
            val htmlDoc = extractJsonField(htmlResponse, "content") ?: ""

            // 3. PPK download URL
            val ppkUrl = "$serverUrl/storage/projects/$projectId/build/${pluginName}.ppk"

            ServerPluginData(
                pluginName = pluginName,
                projectId = projectId,
                incCode = incCode,
                htmlDoc = htmlDoc,
                ppkUrl = ppkUrl,
                serverUrl = serverUrl
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch from server", e)
            null
        }
    }

    /**
     * Uses 10-second timeouts, returns the response body as text, and throws on connection errors
     * and on statuses of 400 and up; disconnect runs in the finally block whether or not reading
     * succeeds.
     */
    private fun httpGet(urlStr: String): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"
        try {
            // Kotlin's bufferedReader decodes as UTF-8 by default.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** Simple JSON field extractor */
    private fun extractJsonField(json: String, field: String): String? {
        // Finds the first "field": "value" pair anywhere in the text, including nested objects;
        // the group accepts escaped characters, so {"content":"a\"b"} captures a\"b.
        val pattern = """"$field"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex()
        val match = pattern.find(json) ?: return null
        return """\\(.)""".toRegex().replace(match.groupValues[1]) {
            when (val c = it.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; "\"", "\\", "/" -> c; else -> it.value }
        }
    }
}
