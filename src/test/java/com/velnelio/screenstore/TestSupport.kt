package com.velnelio.screenstore

import android.os.Looper
import com.velnelio.screenstore.data.LocalPlaylist
import com.velnelio.screenstore.data.LocalPlaylistItem
import java.security.MessageDigest
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication() as ScreenStoreApp

val clip: ByteArray get() = ScreenStoreApp::class.java.getResourceAsStream("/clip.mp4")!!.readBytes()

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Advances the main looper's clock in steps, giving the player's own thread time to follow. */
fun idleFor(ms: Long) = repeat((ms / 50).toInt()) {
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** Runs the main looper until the condition holds and what came before it has run. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Puts the media in the store's media dir and returns its playlist entry. */
fun cacheMedia(bytes: ByteArray, mimeType: String, durationMs: Long? = null, sortOrder: Int = 1): LocalPlaylistItem {
    val sha = sha256(bytes)
    app.localMediaStore.fileForSha(sha, mimeType).writeBytes(bytes)
    return LocalPlaylistItem("m$sortOrder", sha, mimeType, durationMs, "f$sortOrder", sortOrder)
}

fun playlist(version: Int, vararg items: LocalPlaylistItem) = LocalPlaylist("p", "Lobby", version, items.toList())
