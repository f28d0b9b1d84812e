package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elnedex.ridediary.location.DeviceHeadingProvider
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox

private fun readBoolean1(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean2(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readString4(s: MutableState<String>): String {
    return s.value
}

private fun readInt7(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt8(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readString10(s: MutableState<String>): String {
    return s.value
}

private fun readBoolean14(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean15(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readLong17(s: MutableState<Long>): Long {
    return s.value
}

private fun writeLong18(s: MutableState<Long>, v: Long) {
    s.value = v
}

private fun readInt20(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt21(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readBoolean24(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean25(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readString28(s: MutableState<String>): String {
    return s.value
}

private fun readInt32(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt33(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readBoolean36(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean37(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFloat39(s: MutableState<Float?>): Float? {
    return s.value
}

private fun readFloat43(s: MutableState<Float?>): Float? {
    return s.value
}

private fun readPois47(s: MutableState<List<MapPOI>>): List<MapPOI> {
    return s.value
}

private fun readPoi50(s: MutableState<MapPOI?>): MapPOI? {
    return s.value
}

private fun readBoolean53(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean54(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBoolean56(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean57(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBoolean59(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean60(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBbox62(s: MutableState<BoundingBox?>): BoundingBox? {
    return s.value
}

private fun onBboxChanged67(
    fetchJob: MutableState<Job?>,
    scope: CoroutineScope,
    lastRequestedBbox: MutableState<BoundingBox?>,
    client: RideDiaryApiClient,
    pois: MutableState<List<MapPOI>>,
    failed: MutableState<Boolean>,
    newBbox: BoundingBox,
) {
    // Only refetch when some edge moved by more than 0.0001 degrees.
    val last = lastRequestedBbox.value
    // An edge must move more than 0.0001 degrees to count. For example, latSouth going from
    // 31.2300 to 31.2302 differs by 0.0002 and triggers a fetch, while 31.2300 to 31.23005 does
    // not. The first call always fetches because last is null.
    val changedEnough =
        last == null ||
            abs(newBbox.latSouth - last.latSouth) > 0.0001 ||
            abs(newBbox.latNorth - last.latNorth) > 0.0001 ||
            abs(newBbox.lonWest - last.lonWest) > 0.0001 ||
            abs(newBbox.lonEast - last.lonEast) > 0.0001

    // The box is stored before the threshold check, so the next call compares against this box
    // whether or not a fetch runs.
    writeBbox63(lastRequestedBbox, newBbox)

    if (!changedEnough) return
    // The running fetch is cancelled before the filter check, so when no types are visible the
    // in-flight request is dropped and pois keeps its previous list.
    fetchJob.value?.cancel()
    if (PoiFilterPrefs.visibleTypes.value.isEmpty()) return

    fetchJob.value =
        scope.launch {
            // On failure, failed becomes true and pois is emptied. On success, failed is cleared
            // and the new list replaces the old one.
            val result = withContext(Dispatchers.IO) { client.fetchPoisByBBox(newBbox, "") }
            failed.value = result.isFailure
            pois.value = result.getOrElse { emptyList() }
        }
}

private fun onPoiTap81(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    hasAddrKey: MutableState<Boolean>,
    summary: MutableState<String>,
) {
    // Only one lookup runs at a time. Taps while infoLoading is true are ignored until the
    // coroutine finishes.
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        // A failed detail fetch becomes null, and the address lookup still runs after it, not in
        // parallel.
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        val amapAddr = withContext(Dispatchers.IO) { client.fetchAmapAddress(poi.lat, poi.lon) }
        // Lines appear in a fixed order: address, opening hours, then contact. Missing pieces are
        // skipped, so parts can be empty.
        val parts = buildList {
            if (amapAddr != null) add(amapAddr)
            if (info?.openingHours != null) add("营业：${info.openingHours}")
            if (info?.contact != null) add("☎：${info.contact}")
        }
        summary.value = parts.joinToString("\n")
        // This is true only when the address lookup returned a value, regardless of the detail
        // result.
        hasAddrKey.value = amapAddr != null
        infoLoading.value = false
        // With nothing to show, the toast falls back to the type emoji and the POI name.
        Toast.makeText(context, if (summary.value.isEmpty()) "${poi.type.emoji} ${poi.name}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

private fun onPoiTap83(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    hasAddrKey: MutableState<Boolean>,
    summary: MutableState<String>,
) {
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        val amapAddr = withContext(Dispatchers.IO) { client.fetchAmapAddress(poi.lat, poi.lon) }
        val parts = buildList {
            if (amapAddr != null) add(amapAddr)
            if (info?.openingHours != null) add("营业：${info.openingHours}")
            if (info?.contact != null) add("☎：${info.contact}")
        }
        summary.value = parts.joinToString("\n")
        hasAddrKey.value = amapAddr != null
        infoLoading.value = false
        Toast.makeText(context, if (summary.value.isEmpty()) "${poi.type.emoji} ${poi.name}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

private fun onPoiTap85(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    summary: MutableState<String>,
) {
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        // This variant shows only the detail summary. A failed or missing summary yields the name
        // fallback below.
        summary.value = info?.geminiSummary ?: ""
        infoLoading.value = false
        Toast.makeText(context, if (summary.value.isEmpty()) "${poi.type.emoji} ${poi.name}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

private fun trackHeading101(
    lifecycleOwner: LifecycleOwner,
    headingProvider: DeviceHeadingProvider,
    phoneHeading: MutableState<Float?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The heading is tracked only while resumed.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME ->
                headingProvider.start { heading -> writeFloat44(phoneHeading, heading) }

            Lifecycle.Event.ON_PAUSE -> {
                // Clearing to null first means no stale heading is shown while paused.
                writeFloat44(phoneHeading, null)
                headingProvider.stop()
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        headingProvider.start { heading -> writeFloat44(phoneHeading, heading) }
    }
    // Leaving composition removes the observer and stops the provider, so updates stop even if no
    // ON_PAUSE arrives.
    return effectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        headingProvider.stop()
    }
}
