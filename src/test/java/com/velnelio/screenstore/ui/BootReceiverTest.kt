/*
 * Feeds BootReceiver a screen-on intent and then a boot-completed one, and reads Robolectric's
 * record of started activities. The first must start nothing. The second must start MainActivity
 * with NEW_TASK set and the boot extra true.
 */
package com.velnelio.screenstore.ui

import android.content.Intent
import com.velnelio.screenstore.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootStartsMainActivityInANewTaskAndNothingElseDoes() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Only the NEW_TASK bit is checked, so other flags may also be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_FROM_BOOT, false))
    }
}
