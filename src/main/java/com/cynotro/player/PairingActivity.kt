/*
 * Lets the user pair the device with a server by entering a six-character code and a server URL.
 * The pair request is a JSON POST run on a background thread. On success it stores the code, URL,
 * device model and a paired flag in private preferences, starts PollingService and closes the
 * screen. Unpairing stops that service, tries to notify the server and clears the stored values.
 * updateUI reads these preferences to switch between the two button states. All network calls run
 * on a single-thread executor, and their results are posted back to the main looper before any
 * view is touched.
 */
package com.cynotro.player

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class PairingActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "PairingActivity"
        /**
         * Keys under which the pairing state is stored in the "ppk_player" preferences.
         */
        const val PREF_PAIRED = "is_paired"
        const val PREF_PAIRING_CODE = "pairing_code"
        const val PREF_SERVER_URL = "server_url"
        const val PREF_DEVICE_NAME = "device_name"
    }

    private lateinit var prefs: SharedPreferences
    /**
     * A single worker thread, so pair and unpair requests run one at a time in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts results back to the main thread, since views and Toasts must be used there.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var edtCode: EditText
    private lateinit var edtServer: EditText
    private lateinit var btnPair: Button
    private lateinit var btnUnpair: Button
    private lateinit var txtStatus: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)

        prefs = getSharedPreferences("ppk_player", MODE_PRIVATE)

        edtCode = findViewById(R.id.edt_pairing_code)
        edtServer = findViewById(R.id.edt_server_url)
        btnPair = findViewById(R.id.btn_pair)
        btnUnpair = findViewById(R.id.btn_unpair)
        txtStatus = findViewById(R.id.txt_status)
        progressBar = findViewById(R.id.progress_bar)

        // Pre-fill if previously paired
        edtServer.setText(prefs.getString(PREF_SERVER_URL, ""))
        // The hint shows only while the field is empty, for example when no server URL has been
        // stored yet.
        edtServer.hint = "https://your-ide-server.com"
        edtCode.setText(prefs.getString(PREF_PAIRING_CODE, ""))

        // Must run after prefs and every view field are assigned, because updateUI reads and
        // writes all of them.
        updateUI()

        btnPair.setOnClickListener { pair() }
        btnUnpair.setOnClickListener { unpair() }
    }

    private fun updateUI() {
        val isPaired = prefs.getBoolean(PREF_PAIRED, false)
        val serverUrl = prefs.getString(PREF_SERVER_URL, "")
        val code = prefs.getString(PREF_PAIRING_CODE, "")

        // Both the flag and a non-empty URL are needed. A true flag with no stored URL still shows
        // the unpaired state.
        if (isPaired && !serverUrl.isNullOrEmpty()) {
            txtStatus.text = "✅ Paired with IDE at:\n$serverUrl\nCode: $code"
            txtStatus.setTextColor(0xFF4CAF50.toInt())
            btnPair.visibility = View.GONE
            btnUnpair.visibility = View.VISIBLE
            edtCode.isEnabled = false
            edtServer.isEnabled = false
        } else {
            txtStatus.text = "Not paired. Enter the code from the IDE."
            txtStatus.setTextColor(0xFF888888.toInt())
            btnPair.visibility = View.VISIBLE
            btnUnpair.visibility = View.GONE
            edtCode.isEnabled = true
            edtServer.isEnabled = true
        }
    }

    private fun pair() {
        // Normalises input, so " ab12cd " becomes "AB12CD".
        val code = edtCode.text.toString().trim().uppercase()
        val serverUrl = edtServer.text.toString().trim().trimEnd('/')

        // Only the length is checked, after trimming. Any characters are accepted.
        if (code.length != 6) {
            Toast.makeText(this, "Enter 6-character code from IDE", Toast.LENGTH_SHORT).show()
            return
        }
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "Enter IDE server URL", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        // Disabled until a result is posted back, which prevents a second concurrent pair request.
        btnPair.isEnabled = false

        executor.execute {
            try {
                val deviceName = Build.MODEL
                val url = URL("$serverUrl/api/v1/player.php?action=pair")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val body = JSONObject().apply {
                    put("code", code)
                    put("device_name", deviceName)
                }
                conn.outputStream.bufferedWriter().use { it.write(body.toString()) }

                // A non-success HTTP status makes this read throw, and so does a body that is not
                // JSON. Both go to the catch block.
                val response = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                handler.post {
                    progressBar.visibility = View.GONE
                    btnPair.isEnabled = true

                    if (json.optBoolean("success", false)) {
                        prefs.edit()
                            .putString(PREF_PAIRING_CODE, code)
                            .putString(PREF_SERVER_URL, serverUrl)
                            .putString(PREF_DEVICE_NAME, deviceName)
                            .putBoolean(PREF_PAIRED, true)
                            .apply()

                        Toast.makeText(this, "Paired successfully!", Toast.LENGTH_SHORT).show()
                        updateUI()

                        // Start polling service
                        startPollingService()

                        // Closes the screen only after the preferences are saved and the service
                        // is started.
                        finish()
                    } else {
                        val error = json.optString("error", "Pairing failed")
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                    }
                }

                // Runs right after posting, without waiting for the posted block to execute on the
                // main thread.
                conn.disconnect()

            } catch (e: Exception) {
                Log.e(TAG, "Pairing error", e)
                handler.post {
                    progressBar.visibility = View.GONE
                    btnPair.isEnabled = true
                    Toast.makeText(this, "Connection failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun unpair() {
        // getString returns a nullable String, so null is folded into an empty string.
        val serverUrl = prefs.getString(PREF_SERVER_URL, "") ?: ""
        val code = prefs.getString(PREF_PAIRING_CODE, "") ?: ""

        stopPollingService()

        // The server notice is best-effort. Local state below is cleared whatever its outcome. The
        // request uses the values read above, which were captured before they are removed.
        if (serverUrl.isNotEmpty() && code.isNotEmpty()) {
            executor.execute {
                try {
                    val url = URL("$serverUrl/api/v1/player.php?action=unpair")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    // No read timeout is set here, unlike the pair request.
                    conn.connectTimeout = 5000

                    val body = JSONObject().apply { put("code", code) }
                    conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
                    // Opening the input stream sends the request and waits for the response. The
                    // response body is ignored.
                    conn.inputStream.close()
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "Could not notify server of unpair", e)
                }
            }
        }

        // The code, URL and device name are removed, but the paired flag is written as false
        // rather than removed.
        prefs.edit()
            .remove(PREF_PAIRING_CODE)
            .remove(PREF_SERVER_URL)
            .remove(PREF_DEVICE_NAME)
            .putBoolean(PREF_PAIRED, false)
            .apply()

        // Only the code field is cleared. The server field keeps its text for the next pairing.
        edtCode.setText("")
        Toast.makeText(this, "Unpaired", Toast.LENGTH_SHORT).show()
        updateUI()
    }

    private fun startPollingService() {
        val intent = Intent(this, PollingService::class.java)
        // startForegroundService needs API level 26 or higher. The platform then expects the
        // service to call startForeground shortly after it starts.
        startForegroundService(intent)
    }

    private fun stopPollingService() {
        val intent = Intent(this, PollingService::class.java)
        stopService(intent)
    }
}
