/*
 * Creates the process-wide DevicePrefs, LocalMediaStore and SyncManager once in onCreate,
 * preferences and store first because SyncManager's constructor takes both; reading these fields
 * before onCreate throws.
 */
package com.velnelio.screenstore

import android.app.Application
import com.velnelio.screenstore.data.DevicePrefs
import com.velnelio.screenstore.storage.LocalMediaStore
import com.velnelio.screenstore.sync.SyncManager

class ScreenStoreApp : Application() {
    lateinit var devicePrefs: DevicePrefs
    lateinit var localMediaStore: LocalMediaStore
    lateinit var syncManager: SyncManager

    override fun onCreate() {
        super.onCreate()
        devicePrefs = DevicePrefs(this)
        localMediaStore = LocalMediaStore(this)
        syncManager = SyncManager(devicePrefs, localMediaStore)
    }
}
