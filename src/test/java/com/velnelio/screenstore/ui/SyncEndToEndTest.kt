/*
 * Runs MainActivity end to end against SignageServer, which serves a temp folder, or against a
 * hand-built HttpServer. It covers pairing, downloads, looping, version switches, failed
 * downloads, schedule sleep and commands. manifest() rewrites manifest.json between ticks, so a
 * test can claim the device's code or publish a new version mid-run. A listener added at launch
 * counts onPlaylistPrepared calls in announced, and the tests wait on that count.
 */
package com.velnelio.screenstore.ui

import android.content.Intent
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import com.velnelio.screenstore.R
import com.velnelio.screenstore.app
import com.velnelio.screenstore.cacheMedia
import com.velnelio.screenstore.clip
import com.velnelio.screenstore.data.PlayableItem
import com.velnelio.screenstore.idleFor
import com.velnelio.screenstore.playlist
import com.velnelio.screenstore.sha256
import com.velnelio.screenstore.sync.SyncListener
import com.velnelio.screenstore.waitUntil
import java.io.File
import java.net.InetSocketAddress
import java.security.Permission
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signage.SignageServer
import signage.describeScreen

@RunWith(RobolectricTestRunner::class)
class SyncEndToEndTest {
    @get:Rule
    val content = TemporaryFolder()

    private val logo = byteArrayOf(7, 7, 7)
    private val image = """{"media_id": "logo", "file_name": "logo.png", "mime_type": "image/png", "duration_ms": 3000, "sort_order": 1}"""
    private val video = """{"media_id": "clip", "file_name": "clip.mp4", "mime_type": "video/mp4", "duration_ms": null, "sort_order": 2}"""
    private lateinit var server: HttpServer
    /**
     * Atomic because the sync thread increments it while the test thread reads it.
     */
    private val announced = AtomicInteger()

    private fun serve() {
        File(content.root, "logo.png").writeBytes(logo)
        File(content.root, "clip.mp4").writeBytes(clip)
        // Port 0 lets the OS choose a free port; baseUrl then uses the port actually bound.
        server = SignageServer.start(content.root, 0)
        app.devicePrefs.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The claimed list and the commands map are keyed by code. With a null code the JSON holds the
     * text "null", so the device's real code is not claimed.
     */
    private fun manifest(code: String?, version: Int = 1, items: String = "$image, $video", schedule: String = "null", commands: String = "[]") =
        File(content.root, "manifest.json").writeText(
            """{"claimed": ["$code"], "schedule": $schedule, "commands": {"$code": $commands},
            "playlist": {"playlist_id": "lobby", "name": "Lobby", "version": $version, "items": [$items]}}""",
        )

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Added after setup, so prepare events from a sync that finished before this point go
        // uncounted.
        app.syncManager.addListener(object : SyncListener {
            override fun onDeviceUpdated() {}
            override fun onPlaylistPrepared(items: List<PlayableItem>, version: Int, switchAfterCurrent: Boolean) {
                announced.incrementAndGet()
            }
            override fun onCommand(command: String) {}
        })
        return activity
    }

    /** Launches an unclaimed screen, claims the code it shows, and lets the next tick sync. */
    private fun launchClaimed(
        items: String = "$image, $video",
        schedule: String = "null",
        commands: String = "[]",
        beforeClaim: (MainActivity) -> Unit = {},
    ): MainActivity {
        serve()
        manifest(null)
        val activity = launch()
        // The ------ placeholder goes away once a sync has stored a device code.
        waitUntil { !describeScreen(activity).contains("------") }
        beforeClaim(activity)
        manifest(app.devicePrefs.deviceCode, 1, items, schedule, commands)
        // Advances the looper so a later sync tick fires against the claimed manifest, then waits
        // for its one announced playlist.
        idleFor(5_000)
        waitUntil { announced.get() == 1 }
        return activity
    }

    private fun playVideoToEnd(activity: MainActivity) {
        waitUntil { activity.findViewById<PlayerView>(R.id.playerView)!!.player!!.playbackState == Player.STATE_READY }
        // The tests rely on 2.5 s of playback after READY to run the clip past its end.
        idleFor(2_500)
    }

    @Test
    fun pairsThenDownloadsAndLoopsTheClaimedPlaylist() {
        val activity = launchClaimed { unclaimed ->
            val code = app.devicePrefs.deviceCode
            assertEquals("setup panel: code $code / Waiting for the server to pair this screen…", describeScreen(unclaimed))
        }
        assertEquals("Screen paired. Waiting for a playlist.", activity.findViewById<TextView>(R.id.waitingText)!!.text)
        // The image comes first by sort_order. After its 3000 ms the video plays, and when the
        // clip ends the list loops back to the image.
        assertEquals("image ${sha256(logo)}.png", describeScreen(activity))
        idleFor(3_000)
        assertEquals("video ${sha256(clip)}.mp4", describeScreen(activity))
        playVideoToEnd(activity)
        assertEquals("image ${sha256(logo)}.png", describeScreen(activity))
    }

    @Test
    fun newVersionIsQueuedUntilTheItemEndsThenStoredWithOldMediaCleanedUp() {
        val activity = launchClaimed(items = video)
        assertEquals(1, app.devicePrefs.playlistVersion)
        manifest(app.devicePrefs.deviceCode, 2, image)
        idleFor(20_000)
        waitUntil { announced.get() == 2 }
        // Version 2 has been announced, yet the video keeps playing and the stored version stays 1
        // until the current item ends.
        assertEquals("video ${sha256(clip)}.mp4" to 1, describeScreen(activity) to app.devicePrefs.playlistVersion)

        playVideoToEnd(activity)
        assertEquals("image ${sha256(logo)}.png", describeScreen(activity))
        waitUntil { app.devicePrefs.playlistVersion == 2 }
        // After the switch only the logo remains, because the clip is no longer referenced.
        assertEquals(listOf("${sha256(logo)}.png"), app.localMediaStore.mediaDir().list()!!.toList())
    }

    @Test
    fun failedOrMismatchedDownloadLeavesWhatPlays() {
        val cached = cacheMedia(clip, "video/mp4")
        app.localMediaStore.writeActivePlaylist(playlist(1, cached))
        val downloads = AtomicInteger()
        // Every /sync gets the same reply: version 2 with one image item whose hash is the logo's.
        val item = """{"media_id": "logo", "sha256": "${sha256(logo)}", "mime_type": "image/png", "url": "/media/logo"}"""
        val answer = """{"device_code": "ABC123", "registered": true, "playlist": {"playlist_id": "p", "version": 2, "items": [$item]}}"""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = when {
                    exchange.requestURI.path.endsWith("/sync") -> 200 to answer
                    // The first media request gets a 404 and every later one gets bytes whose hash
                    // differs, which covers both failure paths.
                    downloads.incrementAndGet() == 1 -> 404 to "gone"
                    else -> 200 to "not the logo"
                }
                // body.length is the byte count here only because these bodies are ASCII.
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        app.devicePrefs.baseUrl = "http://127.0.0.1:${server.address.port}"

        val activity = launch()
        // The first attempt fails on the 404; after the next tick the second fails on the
        // checksum.
        waitUntil { downloads.get() == 1 }
        idleFor(5_000)
        waitUntil { downloads.get() == 2 }
        // A real-time pause lets the worker finish handling the mismatch before the checks.
        Thread.sleep(300)
        // The cached clip still plays, nothing was announced, media holds only the clip, staging
        // is empty and the stored version is still 0.
        assertEquals("video ${cached.sha256}.mp4" to 0, describeScreen(activity) to announced.get())
        assertEquals(listOf("${cached.sha256}.mp4"), app.localMediaStore.mediaDir().list()!!.toList())
        assertEquals(0, app.localMediaStore.stagingDir().list()!!.size + app.devicePrefs.playlistVersion)
    }

    @Test
    fun outsideTheScheduleTheSleepOverlayShowsAndPlaybackPauses() {
        // With start equal to end, the current time falls outside the window, so the overlay
        // appears after a tick.
        val activity = launchClaimed(schedule = """{"enabled": true, "start_time": "10:00", "end_time": "10:00"}""")
        idleFor(5_000)
        assertEquals("sleep overlay: Outside the playback schedule", describeScreen(activity))
        assertFalse(activity.findViewById<PlayerView>(R.id.playerView)!!.player!!.playWhenReady)
    }

    @Test
    fun syncCommandForcesASyncAndRestartStartsANewTask() {
        // Turns System.exit into a SecurityException so the restart command can be seen without
        // ending the JVM. The empty checkPermission leaves everything else allowed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // waitUntil keeps idling the main looper until the exit throws on this thread.
            assertThrows(SecurityException::class.java) {
                launchClaimed(commands = """["sync", "restart"]""")
                waitUntil { false }
            }
            val restarted = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restarted.component!!.className)
            // The restart must relaunch MainActivity with exactly CLEAR_TASK and NEW_TASK.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restarted.flags)
            // The sync command forces a second prepare of the same version 1, so the count reaches
            // 2.
            waitUntil { announced.get() == 2 }
        } finally {
            // Restored even on failure so later tests run without the exit trap.
            System.setSecurityManager(null)
        }
    }
}
