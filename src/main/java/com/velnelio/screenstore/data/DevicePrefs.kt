/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads the file on
 * every access and each setter writes with apply(), so nothing is cached in this class and values
 * survive restarts.
 */
package com.velnelio.screenstore.data

import android.content.Context
import com.velnelio.screenstore.BuildConfig
import java.util.UUID

/**
 * What the device keeps between launches: its identity, pairing state, schedule and the
 * version of the playlist it plays.
 */
class DevicePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    /** Made once, on first use, and sent with every sync. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * Until something stores an override, this falls back to the build-time API_BASE_URL.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null) ?: BuildConfig.API_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    var deviceCode: String?
        get() = prefs.getString(KEY_DEVICE_CODE, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_CODE, value).apply()

    var isRegistered: Boolean
        get() = prefs.getBoolean(KEY_REGISTERED, false)
        set(value) = prefs.edit().putBoolean(KEY_REGISTERED, value).apply()

    /**
     * Zero means nothing has been stored yet. SyncManager sends this value and skips a playlist
     * whose version equals it.
     */
    var playlistVersion: Int
        get() = prefs.getInt(KEY_PLAYLIST_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_PLAYLIST_VERSION, value).apply()

    /**
     * Raw JSON of the server's schedule object. It is overwritten on each sync, so a reply without
     * one clears it to null.
     */
    var scheduleJson: String?
        get() = prefs.getString(KEY_SCHEDULE, null)
        set(value) = prefs.edit().putString(KEY_SCHEDULE, value).apply()

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_DEVICE_CODE = "device_code"
        private const val KEY_REGISTERED = "registered"
        private const val KEY_PLAYLIST_VERSION = "playlist_version"
        private const val KEY_SCHEDULE = "schedule_json"
    }
}
