/*
 * Checks under Robolectric that the app's string and theme ids, and two fonts from the
 * design-system module, resolve from a plain ComponentActivity.
 */
package com.elmeza.app

import androidx.activity.ComponentActivity
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.elmeza.core.designsystem.R as DesignR

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsResolve() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertEquals("NextDays", activity.getString(R.string.app_name))
        // In R the dots of a style name become underscores, so the entry name comes back in its
        // dotted form.
        assertEquals("Theme.NextDays", activity.resources.getResourceEntryName(R.style.Theme_NextDays))
        activity.setTheme(R.style.Theme_NextDays)
        // These ids come from the design-system module's R, imported as DesignR, not from the
        // app's own R.
        assertNotNull(ResourcesCompat.getFont(activity, DesignR.font.orbitron_black))
        assertNotNull(ResourcesCompat.getFont(activity, DesignR.font.orbitron_bold))
    }
}
