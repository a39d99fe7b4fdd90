/*
 * Receives device, playlist and command events pushed by the sync manager.
 */
package com.velnelio.screenstore.sync

import com.velnelio.screenstore.data.PlayableItem

interface SyncListener {
    fun onDeviceUpdated()
    fun onPlaylistPrepared(items: List<PlayableItem>, version: Int, switchAfterCurrent: Boolean)
    fun onCommand(command: String)
}
