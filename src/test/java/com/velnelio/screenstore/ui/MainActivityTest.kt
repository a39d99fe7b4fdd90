package com.velnelio.screenstore.ui

import android.view.View
import android.widget.TextView
import com.velnelio.screenstore.R
import com.velnelio.screenstore.ScreenStoreApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun setupPanelShowsPlaceholderCodeWithNothingCached() {
        val app = RuntimeEnvironment.getApplication() as ScreenStoreApp
        app.devicePrefs.baseUrl = "http://127.0.0.1:9"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setupPanel)!!.visibility)
        assertEquals("------", activity.findViewById<TextView>(R.id.deviceCode)!!.text.toString())
    }
}
