/*
 * Runs a full-screen, keep-awake activity that shows either a setup panel or a looping playlist.
 * On creation it plays any locally stored playlist and forces a sync. It then syncs again and
 * reapplies the schedule every 20 seconds, starting after 5 seconds. Sync manager callbacks drive
 * device code, playlist and command handling, with UI work passed through runOnUiThread. Outside
 * the schedule, playback pauses behind a sleep overlay. onDestroy stops the tick, unregisters the
 * listener and releases the player.
 */
package com.velnelio.screenstore.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.velnelio.screenstore.R
import com.velnelio.screenstore.ScreenStoreApp
import com.velnelio.screenstore.data.PlayableItem
import com.velnelio.screenstore.databinding.ActivityMainBinding
import com.velnelio.screenstore.player.PlaylistPlayer
import com.velnelio.screenstore.sync.ScheduleGate
import com.velnelio.screenstore.sync.SyncListener

class MainActivity : AppCompatActivity(), SyncListener {

    private lateinit var binding: ActivityMainBinding
    private var playlistPlayer: PlaylistPlayer? = null
    /**
     * Bound to the main looper, so syncTick runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val syncTick = object : Runnable {
        override fun run() {
            app().syncManager.syncNow()
            applyScheduleGate()
            // The runnable reschedules itself; only removeCallbacks in onDestroy ends the loop.
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The player is created before registering as listener and before bootstrapping, because
        // both paths use it.
        playlistPlayer = PlaylistPlayer(this).also {
            it.attach(binding.playerView, binding.imageView)
        }

        app().syncManager.addListener(this)

        refreshDeviceCode()
        bootstrapLocalPlayback()

        app().syncManager.syncNow(true)
        handler.postDelayed(syncTick, 5_000)
    }

    override fun onDeviceUpdated() {
        runOnUiThread { refreshDeviceCode() }
    }

    override fun onPlaylistPrepared(items: List<PlayableItem>, version: Int, switchAfterCurrent: Boolean) {
        runOnUiThread {
            ScheduleGate.shouldPlay(app().devicePrefs)

            showPlayerShell()
            val player = playlistPlayer ?: return@runOnUiThread

            // When sync asks to switch after the current item and something is already loaded, the
            // new list is queued and the version is acknowledged through the callback given to the
            // player. Otherwise the list starts at once and the version is stored directly.
            if (switchAfterCurrent && player.hasPlaylist()) {
                player.queuePendingSwitch(items) {
                    app().syncManager.acknowledgePendingSwitch(version)
                }
            } else {
                player.playLoop(items)
                app().devicePrefs.playlistVersion = version
            }
            // Reapplied so a newly delivered playlist is paused at once if it arrives outside the
            // allowed window.
            applyScheduleGate()
        }
    }

    override fun onCommand(command: String) {
        when (command) {
            "restart" -> runOnUiThread { restartApp() }
            "sync" -> app().syncManager.syncNow(true)
        }
    }

    private fun bootstrapLocalPlayback() {
        val store = app().localMediaStore
        // Prefers the active playlist and falls back to legacy MP4 resolution when that is missing
        // or yields no items.
        val items = (store.readActivePlaylist()?.let { store.toPlayableItems(it) }
            ?: emptyList())
            .ifEmpty { store.resolveLegacyMp4Playlist() }

        // With nothing stored locally, the setup panel stays up until a sync delivers a playlist.
        if (items.isEmpty()) {
            showSetup()
            return
        }
        showPlayerShell()
        playlistPlayer?.playLoop(items)
        applyScheduleGate()
    }

    private fun refreshDeviceCode() {
        val prefs = app().devicePrefs
        binding.deviceCode.text = prefs.deviceCode?.takeIf { it.isNotBlank() }
            ?: getString(R.string.registration_code_placeholder)
        if (prefs.isRegistered) {
            binding.waitingText.text = getString(R.string.registered_waiting_content)
        }
    }

    private fun applyScheduleGate() {
        val player = playlistPlayer ?: return
        val allowed = ScheduleGate.shouldPlay(app().devicePrefs)
        // Both branches act on playback only when a playlist is loaded, so with no playlist the
        // setup panel is left as it is.
        if (allowed) {
            binding.sleepOverlay.visibility = View.GONE
            if (player.hasPlaylist()) {
                player.resumeFromSchedule()
                showPlayerShell()
            }
        } else {
            if (player.hasPlaylist()) {
                player.pauseForSchedule()
                binding.sleepOverlay.visibility = View.VISIBLE
                binding.setupPanel.visibility = View.GONE
            }
        }
    }

    private fun showPlayerShell() {
        binding.setupPanel.visibility = View.GONE
        binding.sleepOverlay.visibility = View.GONE
    }

    private fun showSetup() {
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.sleepOverlay.visibility = View.GONE
        binding.setupPanel.visibility = View.VISIBLE
    }

    private fun restartApp() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // Ends the process right after requesting the relaunch, so the cleared task starts again
        // in a new process.
        Runtime.getRuntime().exit(0)
    }

    private fun app(): ScreenStoreApp = application as ScreenStoreApp

    override fun onDestroy() {
        // The tick and listener are removed before the player is released, and the player is
        // nulled so that a late onPlaylistPrepared returns early.
        handler.removeCallbacks(syncTick)
        app().syncManager.removeListener(this)
        playlistPlayer?.release()
        playlistPlayer = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FROM_BOOT = "from_boot"
    }
}
