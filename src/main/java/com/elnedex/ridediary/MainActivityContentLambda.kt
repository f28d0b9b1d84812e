/*
 * Packs the arguments for rideDiaryAppContent into an object that can be called later as a
 * two-argument function of a Composer and an Int. The constructor captures the UI state, the
 * track, 103 callbacks and 15 Int values. When it is called, invoke adds the Composer and the
 * changed value and passes everything on in one call. No field is ever reassigned, so an instance
 * always renders with the values it was built with, and new values need a new instance.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.Composer
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function6
import kotlin.jvm.functions.Function7

/**
 * The parameter order matches rideDiaryAppContent's parameter list, because invoke passes
 * arguments by position and not by name. Many callbacks share a type, such as the () -> Unit
 * handlers callback5 and callback6 or the (String, String?) pair callback30 and callback31.
 * Swapping two of them still compiles but connects a screen action to the wrong handler.
 * callback98 and callback99 are typed only by arity with star projections, so the compiler checks
 * none of their parameter types. The flags values are passed on unchanged, and rideDiaryAppContent
 * decides how they are read.
 */
internal class MainActivityContentLambda(
    private val state: RideDiaryUiState,
    private val track: LocalRideTrack,
    private val callback2: () -> Unit,
    private val callback3: (LocalRideTrack) -> Unit,
    private val callback4: (LocalRideTrack) -> Unit,
    private val callback5: () -> Unit,
    private val callback6: () -> Unit,
    private val callback7: (LocalRideTrack) -> Unit,
    private val callback8: (LocalRideTrack) -> Unit,
    private val callback9: (TrackPoint?) -> Unit,
    private val callback10: () -> Unit,
    private val callback11: (String) -> Unit,
    private val callback12: () -> Unit,
    private val callback13: () -> Unit,
    private val callback14: () -> Unit,
    private val callback15: (Track) -> Unit,
    private val callback16: (RecordingStartMode) -> Unit,
    private val callback17: (GpsTrailStartMode) -> Unit,
    private val callback18: () -> Unit,
    private val callback19: (Boolean) -> Unit,
    private val callback20: () -> Unit,
    private val callback21: () -> Unit,
    private val callback22: () -> Unit,
    private val callback23: (AchievementShareImage, AchievementShareDestination) -> Unit,
    private val callback24: (Boolean) -> Unit,
    private val callback25: (Double, Double, Boolean) -> Unit,
    private val callback26: (String) -> Unit,
    private val callback27: (String?) -> Unit,
    private val callback28: () -> Unit,
    private val callback29: () -> Unit,
    private val callback30: (String, String?) -> Unit,
    private val callback31: (String, String?) -> Unit,
    private val callback32: (PublicTrackDetail) -> Unit,
    private val callback33: (LocalGpsTrail, String) -> Unit,
    private val callback34: (LocalGpsTrail) -> Unit,
    private val callback35: (Double, Double, Boolean) -> Unit,
    private val callback36: () -> Unit,
    private val callback37: (String) -> Unit,
    private val callback38: (String) -> Unit,
    private val callback39: (LocalGpsTrail, String?) -> Unit,
    private val callback40: () -> Unit,
    private val callback41: () -> Unit,
    private val callback42: () -> Unit,
    private val callback43: (VoiceCallCandidate) -> Unit,
    private val callback44: (String?, String, String?, PublicTrackDetail?) -> Unit,
    private val callback45: (RideEvent) -> Unit,
    private val callback46: (SpeedBadgeKey, Double, Double) -> Unit,
    private val callback47: () -> Unit,
    private val callback48: (AchievementShareImage) -> Unit,
    private val callback49: (DistanceBadgeMode, String, String?) -> Unit,
    private val callback50: () -> Unit,
    private val callback51: () -> Unit,
    private val callback52: (Boolean) -> Unit,
    private val callback53: (SupporterTier) -> Unit,
    private val callback54: () -> Unit,
    private val callback55: (Double, Double) -> Unit,
    private val callback56: () -> Unit,
    private val callback57: () -> Unit,
    private val callback58: () -> Unit,
    private val callback59: () -> Unit,
    private val callback60: () -> Unit,
    private val callback61: () -> Unit,
    private val callback62: (String) -> Unit,
    private val callback63: (LocalRideTrack) -> Unit,
    private val callback64: () -> Unit,
    private val callback65: (String) -> Unit,
    private val callback66: () -> Unit,
    private val callback67: (AchievementShareImage) -> Unit,
    private val callback68: (String) -> Unit,
    private val callback69: (String, String) -> Unit,
    private val callback70: (String) -> Unit,
    private val callback71: (String, String) -> Unit,
    private val callback72: (Boolean, String) -> Unit,
    private val callback73: (String, String) -> Unit,
    private val callback74: (String, String) -> Unit,
    private val callback75: (String, String?, PublicTrackDetail?, String?) -> Unit,
    private val callback76: (String?, String?, String?) -> Unit,
    private val callback77: (PublicTrackDetail, AppTab) -> Unit,
    private val callback78: (LocalRideTrack, Boolean, Double?, String?) -> Unit,
    private val callback79: (Boolean) -> Unit,
    private val callback80: (String) -> Unit,
    private val callback81: (Boolean) -> Unit,
    private val callback82: () -> Unit,
    private val callback83: () -> Unit,
    private val callback84: () -> Unit,
    private val callback85: () -> Unit,
    private val callback86: () -> Unit,
    private val callback87: () -> Unit,
    private val callback88: (Boolean) -> Unit,
    private val callback89: (Double) -> Unit,
    private val callback90: (Boolean) -> Unit,
    private val callback91: (LocalRideTrack) -> Unit,
    private val callback92: (LocalRideTrack) -> Unit,
    private val callback93: () -> Unit,
    private val callback94: () -> Unit,
    private val callback95: () -> Unit,
    private val callback96: (AchievementShareImage, AchievementShareDestination) -> Unit,
    private val callback97: (ImportedTrackDraft) -> Unit,
    private val callback98: Function6<*, *, *, *, *, *, *>,
    private val callback99: Function7<*, *, *, *, *, *, *, *>,
    private val callback100: (RideMemoryTemplate, RideMemoryLayoutVariant, RideMemoryMoodVariant) -> Unit,
    private val callback101: (Boolean) -> Unit,
    private val callback102: (SpeedDisplayUnit) -> Unit,
    private val callback103: (Track, String) -> Unit,
    private val callback104: (LocalRideTrack, String) -> Unit,
    private val flags105: Int,
    private val flags106: Int,
    private val flags107: Int,
    private val flags108: Int,
    private val flags109: Int,
    private val flags110: Int,
    private val flags111: Int,
    private val flags112: Int,
    private val flags113: Int,
    private val flags114: Int,
    private val flags115: Int,
    private val flags116: Int,
    private val flags117: Int,
    private val flags118: Int,
    private val flags119: Int,
) : Function2<Composer, Int, Unit> {
    // Returns whatever rideDiaryAppContent returns, which the Function2 contract types as Unit.
    // The composer and changed arguments come last and are passed through untouched, so the
    // caller's composition context and change mask reach the content function as given. For
    // example, calling one instance twice with the same composer and a changed of 0 sends
    // identical arguments both times; only these two arguments can differ between calls.
    override fun invoke(composer: Composer, changed: Int) = rideDiaryAppContent(state, track, callback2, callback3, callback4, callback5, callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15, callback16, callback17, callback18, callback19, callback20, callback21, callback22, callback23, callback24, callback25, callback26, callback27, callback28, callback29, callback30, callback31, callback32, callback33, callback34, callback35, callback36, callback37, callback38, callback39, callback40, callback41, callback42, callback43, callback44, callback45, callback46, callback47, callback48, callback49, callback50, callback51, callback52, callback53, callback54, callback55, callback56, callback57, callback58, callback59, callback60, callback61, callback62, callback63, callback64, callback65, callback66, callback67, callback68, callback69, callback70, callback71, callback72, callback73, callback74, callback75, callback76, callback77, callback78, callback79, callback80, callback81, callback82, callback83, callback84, callback85, callback86, callback87, callback88, callback89, callback90, callback91, callback92, callback93, callback94, callback95, callback96, callback97, callback98, callback99, callback100, callback101, callback102, callback103, callback104, flags105, flags106, flags107, flags108, flags109, flags110, flags111, flags112, flags113, flags114, flags115, flags116, flags117, flags118, flags119, composer, changed)
}
