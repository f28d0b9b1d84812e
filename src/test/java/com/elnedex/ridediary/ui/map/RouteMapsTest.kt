/*
 * Robolectric tests that compose the two osmdroid map composables and then inspect the overlays on
 * the resulting MapView. They check the route preview's polyline and marker titles, the live map
 * centring on the newest point, the POI type filter applied through PoiFilterPrefs, and icon pixel
 * sizes on an xxhdpi screen. All tests draw the same three-point ride.
 */
package com.elnedex.ridediary.ui.map

import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.MapPOI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RouteMapsTest {
    /**
     * The ride has three points, so any polyline built from the whole ride must report three
     * actual points. The last point, (30.02, 120.03), is where the live map should centre.
     */
    private val ride = listOf(point(0, 30.00, 120.00), point(1, 30.01, 120.02), point(2, 30.02, 120.03))

    @Test
    fun routePreviewShowsTheRideWithItsTextMarkers() {
        val activity = showContent {
            RoutePreviewOsMdroid(points = ride, markers = listOf(MapTextMarker(30.01, 120.02, "1", "加油站")))
        }
        val overlays = activity.mapView().overlays
        assertEquals(3, overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        // The order is the overlay order: start and end markers come first, then the text marker.
        // The text marker's title matches its fourth argument, "加油站", not its label "1".
        assertEquals(listOf("起点", "终点", "加油站"), overlays.filterIsInstance<Marker>().map { it.title })
    }

    @Test
    fun liveMapFollowsTheNewestPoint() {
        val activity = showContent {
            LiveTrackMapOsMdroid(
                points = ride, currentLatitude = ride.last().latitude, currentLongitude = ride.last().longitude,
                orientationDegrees = 90f, recenterRequest = 0, followDuringRecording = true, onShowTip = {},
                poiItems = emptyList(), annotations = emptyList(), onVisibleBboxChanged = {}, onPoiClick = {},
                onMapTap = {},
            )
        }
        val map = activity.mapView()
        assertEquals(3, map.overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        // With followDuringRecording true and the current position at the last point, the map
        // centre must match that point within 1e-4 degrees.
        assertEquals(30.02, map.mapCenter.latitude, 1e-4)
        assertEquals(120.03, map.mapCenter.longitude, 1e-4)
    }

    @Test
    fun poiMarkersFollowTheTypeFilter() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The filter choice is persisted in prefs shared by tests in the same context. This test
        // makes only "camera" visible and restores ALL_KEYS at its end.
        PoiFilterPrefs.setVisible(context, setOf("camera"))
        val pois = listOf(poi("a", "camera"), poi("b", "rest_station"))
        val activity = showContent {
            LiveTrackMapOsMdroid(
                points = ride, currentLatitude = null, currentLongitude = null, orientationDegrees = null,
                recenterRequest = 0, followDuringRecording = false, onShowTip = {},
                poiItems = PoiFilterPrefs.filter(pois), annotations = emptyList(),
                onVisibleBboxChanged = {}, onPoiClick = {}, onMapTap = {},
            )
        }
        // Only markers whose relatedObject is a MapPOI count, which leaves out the route's start
        // and end markers. Of the two POIs, only "a", the camera, passes the filter.
        val shown = activity.mapView().overlays.filterIsInstance<Marker>().mapNotNull { it.relatedObject as? MapPOI }
        assertEquals(listOf("a"), shown.map { it.id })
        PoiFilterPrefs.setVisible(context, PoiTypeCatalog.ALL_KEYS)
    }

    /**
     * The xxhdpi qualifier gives density 3, so any icon sized in dp must come out three times as
     * wide in pixels.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps take the screen's density, as on a device
    fun markerIconsKeepTheirSizeOnADenseScreen() {
        val live = showContent {
            LiveTrackMapOsMdroid(
                points = ride, currentLatitude = null, currentLongitude = null, orientationDegrees = null,
                recenterRequest = 0, followDuringRecording = false, onShowTip = {}, poiItems = listOf(poi("a", "camera")),
                annotations = emptyList(), onVisibleBboxChanged = {}, onPoiClick = {}, onMapTap = {},
            )
        }
        // 48dp and 26dp at density 3.
        assertEquals(144, live.mapView().overlays.filterIsInstance<Marker>().single { it.relatedObject is MapPOI }.icon.intrinsicWidth)
        // The preview's badge comes from textMarkerDrawable: 26 * 3 = 78 pixels square. Its
        // setTargetDensity(bitmap.density) keeps intrinsicWidth at 78 instead of rescaling it.
        val preview = showContent { RoutePreviewOsMdroid(points = ride, markers = listOf(MapTextMarker(30.01, 120.02, "1", "加油站"))) }
        assertEquals(78, preview.mapView().overlays.filterIsInstance<Marker>().single { it.title == "加油站" }.icon.intrinsicWidth)
    }

    private fun poi(id: String, type: String) = MapPOI(
        id = id, poiType = type, latitude = 30.01, longitude = 120.01, city = null, district = null, title = id,
        description = null, typeSpecific = null, verificationCount = 1, lastVerifiedAt = null, source = null,
    )
}
