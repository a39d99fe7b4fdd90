/*
 * Polls the server on one worker thread and turns each reply into local state. Pairing fields and
 * the schedule go to DevicePrefs. New playlist media is downloaded into LocalMediaStore's staging
 * area and verified by sha256, and the resulting list is written as pending and announced to
 * listeners, which run on that worker thread. This class advances the stored playlist version only
 * in acknowledgePendingSwitch, which promotes pending to active.
 */
package com.velnelio.screenstore.sync

import android.util.Log
import com.velnelio.screenstore.data.DevicePrefs
import com.velnelio.screenstore.data.LocalPlaylist
import com.velnelio.screenstore.data.LocalPlaylistItem
import com.velnelio.screenstore.storage.LocalMediaStore
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Talks to the signage server on one background thread: pairing state, schedule, playlist
 * downloads and commands. Listeners are called on that thread.
 */
class SyncManager(
    private val devicePrefs: DevicePrefs,
    private val localMediaStore: LocalMediaStore,
) {
    /**
     * One thread runs sync and acknowledgePendingSwitch one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write, so the worker can iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArraySet<SyncListener>()

    fun addListener(listener: SyncListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SyncListener) {
        listeners.remove(listener)
    }

    /**
     * force makes preparePlaylist rebuild even when the server's version equals the stored one.
     */
    fun syncNow(force: Boolean = false) {
        executor.execute {
            try {
                sync(force)
            } catch (e: Exception) {
                // The device keeps what it has and tries again on the next tick.
                Log.w(TAG, "Sync failed: ${e.message}")
            }
        }
    }

    /**
     * Promotion and the version bump are queued behind any running sync, so they cannot interleave
     * with a sync writing pending.json.
     */
    fun acknowledgePendingSwitch(version: Int) {
        executor.execute {
            localMediaStore.promotePendingToActive()
            devicePrefs.playlistVersion = version
        }
    }

    /**
     * Applies the reply in order: pairing state, schedule, playlist, then commands. An exception
     * at any step leaves the later steps undone for this round.
     */
    private fun sync(force: Boolean) {
        val request = JSONObject().put("playlist_version", devicePrefs.playlistVersion)
        val response = JSONObject(post("v1/devices/${devicePrefs.deviceId}/sync", request.toString()))

        // optString yields "" for a missing key, so a blank or absent code is stored as null.
        val code = response.optString("device_code").takeIf { it.isNotBlank() }
        val registered = response.optBoolean("registered", false)
        // Listeners hear about pairing only when the code or registration actually changed, not on
        // every tick.
        if (code != devicePrefs.deviceCode || registered != devicePrefs.isRegistered) {
            devicePrefs.deviceCode = code
            devicePrefs.isRegistered = registered
            listeners.forEach { it.onDeviceUpdated() }
        }
        devicePrefs.scheduleJson = response.optJSONObject("schedule")?.toString()

        response.optJSONObject("playlist")?.let { preparePlaylist(it, force) }

        // Each command goes to every listener in array order, after any playlist preparation for
        // this reply.
        response.optJSONArray("commands")?.let { commands ->
            for (i in 0 until commands.length()) listeners.forEach { it.onCommand(commands.getString(i)) }
        }
    }

    /**
     * Example: with a stored version of 3, a server version of 3 and force false, it returns at
     * once. Version 4 downloads missing media, writes pending.json, and then either promotes it
     * immediately or leaves it pending.
     */
    private fun preparePlaylist(json: JSONObject, force: Boolean) {
        val version = json.getInt("version")
        if (version == devicePrefs.playlistVersion && !force) return
        val rows = json.getJSONArray("items")
        // Each item is paired with its download URL. sort_order defaults to the 1-based array
        // position, and the mime type defaults to video/mp4.
        val items = (0 until rows.length()).map { i ->
            val row = rows.getJSONObject(i)
            LocalPlaylistItem(
                mediaId = row.getString("media_id"),
                sha256 = row.getString("sha256"),
                mimeType = row.optString("mime_type", "video/mp4"),
                durationMs = if (row.isNull("duration_ms")) null else row.getLong("duration_ms"),
                fileName = row.optString("file_name"),
                sortOrder = row.optInt("sort_order", i + 1),
            ) to row.getString("url")
        }
        for ((item, url) in items) {
            // Media already present with a matching hash is reused, so only new content is
            // fetched.
            if (localMediaStore.hasValidFile(item.sha256, item.mimeType)) continue
            // The download lands in staging, so a partial file never takes the media path.
            download(url, localMediaStore.stagingFileForSha(item.sha256, item.mimeType))
            // A file whose bytes don't match its sha256 ends this sync; what plays stays as it is.
            localMediaStore.commitStagingToMedia(item.sha256, item.mimeType)
                ?: throw IOException("Checksum mismatch for ${item.mediaId}")
        }
        val playlist = LocalPlaylist(
            playlistId = json.getString("playlist_id"),
            name = json.optString("name"),
            version = version,
            items = items.map { it.first }.sortedBy { it.sortOrder },
        )
        localMediaStore.writePendingPlaylist(playlist)
        // When there is no active playlist (readActivePlaylist returns null for an unreadable one
        // too), the new list becomes active immediately.
        val switchAfterCurrent = localMediaStore.readActivePlaylist() != null
        if (!switchAfterCurrent) localMediaStore.promotePendingToActive()
        val playable = localMediaStore.toPlayableItems(playlist)
        listeners.forEach { it.onPlaylistPrepared(playable, version, switchAfterCurrent) }
    }

    /**
     * A 4xx or 5xx status makes inputStream throw, which syncNow logs.
     */
    private fun post(path: String, body: String): String {
        val connection = open(path)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * An error status throws before the target stream is opened, so nothing is written to staging.
     */
    private fun download(url: String, target: File) {
        val connection = open(url)
        connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    /** Opens [path] resolved against the server's base URL. */
    private fun open(path: String): HttpURLConnection {
        val connection = URL(URL(devicePrefs.baseUrl + "/"), path).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        return connection
    }

    companion object {
        private const val TAG = "SyncManager"
        private const val TIMEOUT_MS = 15_000
    }
}
