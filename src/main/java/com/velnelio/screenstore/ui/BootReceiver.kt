/*
 * Starts MainActivity, marked as a boot launch, when boot completes and ignores every other
 * action; NEW_TASK is needed because a receiver has no task of its own.
 */
package com.velnelio.screenstore.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Brings the player up after the TV boots.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_FROM_BOOT, true),
        )
    }
}
