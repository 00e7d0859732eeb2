/*
 * Shows the home screen: pairing status, the pair button and recently played plugins, all read
 * from the "ppk_player" preferences. Play requests, whether they arrive at launch or later, are
 * copied into an intent for PluginRunnerActivity, and the pair button opens PairingActivity. The
 * status is redrawn in onCreate and on every onResume, so changes made on the pairing screen show
 * when the user comes back.
 */
package com.cynotro.player

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var txtPairingStatus: TextView
    private lateinit var btnPair: Button
    private lateinit var txtRecent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("ppk_player", MODE_PRIVATE)
        txtPairingStatus = findViewById(R.id.txt_pairing_status)
        btnPair = findViewById(R.id.btn_pair_ide)
        txtRecent = findViewById(R.id.txt_recent)

        btnPair.setOnClickListener {
            startActivity(Intent(this, PairingActivity::class.java))
        }

        // Forward play requests (PLAY_PLUGIN action or ppkplayer:// link) to the runner, once: not again when recreated
        if (savedInstanceState == null) handleIntent(intent)

        updateUI()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest request instead of the one that first
        // launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // Either test is enough on its own: a ppkplayer link with any action, or the PLAY_PLUGIN
        // action with any data or none.
        if (intent.action == "com.cynotro.player.PLAY_PLUGIN" || intent.data?.scheme == "ppkplayer") {
            val runnerIntent = Intent(this, PluginRunnerActivity::class.java).apply {
                action = intent.action
                data = intent.data
                // All extras are copied, so the runner gets the same keys the caller set.
                intent.extras?.let { putExtras(it) }
            }
            startActivity(runnerIntent)
        }
    }

    private fun updateUI() {
        val isPaired = prefs.getBoolean("is_paired", false)
        val serverUrl = prefs.getString("server_url", "")

        // Both a true flag and a non-empty URL are needed; if the flag is true but no URL is
        // stored, the screen still shows the unpaired state.
        if (isPaired && !serverUrl.isNullOrEmpty()) {
            txtPairingStatus.text = "✅ Paired with IDE\n$serverUrl"
            txtPairingStatus.setTextColor(0xFF4CAF50.toInt())
            btnPair.text = "⚙️ Manage Pairing"
            // This runs on every resume while paired, so startForegroundService is called again
            // each time the screen comes back.
            startPollingService()
        } else {
            txtPairingStatus.text = "🔗 Not paired with IDE"
            txtPairingStatus.setTextColor(0xFF888888.toInt())
            btnPair.text = "📱 Pair with IDE"
        }

        // Recent plugins
        val recent = prefs.getStringSet("recent_plugins", emptySet()) ?: emptySet()
        if (recent.isEmpty()) {
            txtRecent.text = "No plugins played yet\n\nPair with the IDE to receive plugins via WiFi,\nor open a .ppk file directly."
        } else {
            // The set has no fixed order, so the plugins may be listed in a different order from
            // one visit to the next.
            txtRecent.text = "Recent plugins:\n" + recent.joinToString("\n") { "📦 $it" }
        }
    }

    private fun startPollingService() {
        val intent = Intent(this, PollingService::class.java)
        startForegroundService(intent)
    }
}
