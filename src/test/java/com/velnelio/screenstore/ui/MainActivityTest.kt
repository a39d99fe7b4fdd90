/*
 * Launches MainActivity from the launcher intent with no reachable server. It checks what local
 * state alone puts on screen: the setup panel with nothing cached, a cached active playlist, or
 * loose mp4 files when there is no playlist.
 */
package com.velnelio.screenstore.ui

import com.velnelio.screenstore.app
import com.velnelio.screenstore.cacheMedia
import com.velnelio.screenstore.clip
import com.velnelio.screenstore.playlist
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import signage.describeScreen

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun noServer() {
        // Points sync at a local address with no test server behind it, so only local state
        // decides the screen.
        app.devicePrefs.baseUrl = "http://127.0.0.1:9"
    }

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!,
    ).setup().get()

    @Test
    fun setupPanelShowsPlaceholderCodeWithNothingCached() {
        assertEquals(
            "setup panel: code ------ / Waiting for the server to pair this screen…",
            describeScreen(launch()),
        )
    }

    @Test
    fun cachedActivePlaylistPlaysAtLaunchWithoutServer() {
        val image = cacheMedia(byteArrayOf(1, 2, 3), "image/png", 5_000)
        app.localMediaStore.writeActivePlaylist(playlist(3, image))
        // The screen names the file by its sha256 plus extension, the way the store saves it.
        assertEquals("image ${image.sha256}.png", describeScreen(launch()))
    }

    @Test
    fun legacyMp4FilesPlayWhenThereIsNoPlaylist() {
        File(app.localMediaStore.mediaDir(), "promo.mp4").writeBytes(clip)
        assertEquals("video promo.mp4", describeScreen(launch()))
    }
}
