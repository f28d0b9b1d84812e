/*
 * Checks the coordinate transforms against fixed reference values, then registers fake map apps
 * with Robolectric's package manager and checks the intent each navigation call starts. AMap and
 * Tencent must receive GCJ-02 coordinates, Baidu must receive BD-09 coordinates, and the system
 * geo intent must receive the raw WGS84 input. Each app has to be installed before its call can
 * succeed. nextStartedActivity hands back started intents in launch order, so every call is read
 * right after it is made.
 */
package com.elnedex.ridediary.ui.utils

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Registers an activity named "<package>.Main" whose filter matches ACTION_VIEW with the given
     * scheme. The filter needs CATEGORY_DEFAULT because Android resolves implicit startActivity
     * intents only to filters that carry it.
     */
    private fun install(packageName: String, scheme: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            },
        )
    }

    @Test
    fun convertsCoordinatesPerAppAndFallsBackToSystemMap() {
        // Reference values of the public GCJ-02 / BD-09 transforms.
        val gcj = wgs84ToGcj02(39.915, 116.404)
        // The tolerance of 1e-9 degrees is far below a millimetre, so any change to the transform
        // constants will fail here.
        assertEquals(39.91640428150164, gcj.latitude, 1e-9)
        assertEquals(116.41024449916938, gcj.longitude, 1e-9)
        val bd = gcj02ToBd09(39.915, 116.404)
        assertEquals(39.92133699351022, bd.latitude, 1e-9)
        assertEquals(116.41036949371029, bd.longitude, 1e-9)

        // With this switched on, starting an intent that no registered activity resolves throws
        // instead of silently succeeding. That is what makes the Baidu call return false before
        // Baidu is installed.
        shadowOf(app).checkActivities(true)
        install("com.autonavi.minimap", "androidamap")
        install("com.tencent.map", "qqmap")
        val shadowApp = shadowOf(app)
        // The "A&B" name checks that the ampersand is encoded. Without encoding, the query would
        // split at "&" and poiname would read back as "A".
        assertTrue(openNavigationToPoint(app, 39.915, 116.404, "A&B", NavigationApp.AMap))
        val amap = shadowApp.nextStartedActivity
        assertEquals("com.autonavi.minimap", amap.`package`)
        // The expected text is Kotlin's full-precision toString of the GCJ-02 result, not the
        // 39.915 input.
        assertEquals("${gcj.latitude}", amap.data!!.getQueryParameter("lat"))
        assertEquals("${gcj.longitude}", amap.data!!.getQueryParameter("lon"))
        assertEquals("A&B", amap.data!!.getQueryParameter("poiname"))

        assertTrue(openNavigationToPoint(app, 39.915, 116.404, "A", NavigationApp.Tencent))
        assertEquals("${gcj.latitude},${gcj.longitude}", shadowApp.nextStartedActivity.data!!.getQueryParameter("tocoord"))

        // Baidu is not installed: the hand-off fails, and the system map gets the raw WGS84 point.
        assertFalse(openNavigationToPoint(app, 39.915, 116.404, "A", NavigationApp.Baidu))
        install("com.baidu.BaiduMap", "baidumap")
        assertTrue(openNavigationToPoint(app, 39.915, 116.404, "A", NavigationApp.Baidu))
        // Baidu's value is the chain WGS84 → GCJ-02 → BD-09. The check at the top applies
        // gcj02ToBd09 straight to the input only to pin reference numbers.
        val bdExpected = gcj02ToBd09(gcj.latitude, gcj.longitude)
        assertEquals("${bdExpected.latitude},${bdExpected.longitude}", shadowApp.nextStartedActivity.data!!.getQueryParameter("location"))

        install("com.example.maps", "geo")
        assertTrue(openSystemNavigationToPoint(app, NavigationTarget(39.915, 116.404, "终点")))
        // The system intent keeps the input unchanged, and the label in parentheses arrives
        // percent-encoded as UTF-8.
        assertEquals("geo:39.915,116.404?q=39.915,116.404(%E7%BB%88%E7%82%B9)", shadowApp.nextStartedActivity.data.toString())
    }
}
