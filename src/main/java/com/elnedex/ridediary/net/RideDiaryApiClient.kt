/*
 * Exposes the app's whole server API through one object by building a single ApiClientCore from an
 * Android Context and handing that same instance to six feature clients: auth, track, vehicle,
 * poi, credit and route guide. Stored-session and base-URL calls go to the core, and every other
 * public method forwards to one feature client. A few methods also adapt data on the way: a
 * verification-code result is copied into a nested type, a null id skips the share-link lookup, a
 * POI detail failure is caught into a Result, and a null POI type payload becomes an empty
 * JSONObject.
 */
package com.elnedex.ridediary.net

import android.content.Context
import android.net.Uri
import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.model.CityWithCount
import com.elnedex.ridediary.model.CloudTrackDetail
import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.CreditAccountResponse
import com.elnedex.ridediary.model.CreditRankResponse
import com.elnedex.ridediary.model.DownloadedPublishedTrack
import com.elnedex.ridediary.model.FollowUserResponse
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.MemberDevice
import com.elnedex.ridediary.model.POIBoundsResponse
import com.elnedex.ridediary.model.PoiDetail
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.ReportPhoto
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideComment
import com.elnedex.ridediary.model.RouteGuideDetail
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.model.RouteGuideTrackRef
import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.model.TrackTagSummary
import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.api.AuthApiClient
import com.elnedex.ridediary.net.api.CreditApiClient
import com.elnedex.ridediary.net.api.PoiApiClient
import com.elnedex.ridediary.net.api.RouteGuideApiClient
import com.elnedex.ridediary.net.api.TrackApiClient
import com.elnedex.ridediary.net.api.VehicleApiClient
import org.json.JSONObject

/**
 * The Context is only passed to the core and is not kept as a property, so this class holds no
 * Android reference of its own.
 */
class RideDiaryApiClient(
    context: Context
) {
    /**
     * Must stay declared above the feature clients, because property initializers run in
     * declaration order and each client below receives this instance in its constructor.
     */
    private val core = ApiClientCore(context)
    /**
     * All six clients share one core instance, so a baseUrl change made through this class is
     * applied to that single object.
     */
    private val auth = AuthApiClient(core)
    private val track = TrackApiClient(core)
    private val vehicle = VehicleApiClient(core)
    private val poi = PoiApiClient(core)
    private val credit = CreditApiClient(core)
    private val routeGuide = RouteGuideApiClient(core)

    /**
     * Has no backing field: reads and writes go straight to the core's property. Unlike
     * updateBaseUrl, which is a suspending call into the core, this setter only assigns.
     */
    var baseUrl: String
        get() = core.baseUrl
        set(value) { core.baseUrl = value }

    /**
     * Callers get this nested type rather than the auth client's own result type;
     * requestMemberVerificationCode copies retryAfterSeconds and the nullable debugCode into it
     * field by field.
     */
    data class VerificationCodeResponse(
        val retryAfterSeconds: Int,
        val debugCode: String?
    )

    fun loadValidGuestSession(): GuestSession? = core.loadValidGuestSession()

    /**
     * Plain non-suspending reads of stored state; these and the migration-prompt flags below do no
     * network work at this layer.
     */
    fun hasExpiredStoredMemberSession(): Boolean = core.hasExpiredStoredMemberSession()

    fun loadValidPendingGuestDataMigrationSession(): GuestSession? =
        core.loadValidPendingGuestDataMigrationSession()

    fun savePendingGuestDataMigrationSession(session: GuestSession?) {
        core.savePendingGuestDataMigrationSession(session)
    }

    fun isGuestDataMigrationPromptDismissed(): Boolean = core.isGuestDataMigrationPromptDismissed()

    fun setGuestDataMigrationPromptDismissed(dismissed: Boolean) {
        core.setGuestDataMigrationPromptDismissed(dismissed)
    }

    suspend fun ensureGuestSession(): GuestSession = core.ensureGuestSession()

    suspend fun createGuestSession(): GuestSession = core.createGuestSession()

    fun clearGuestSession() = core.clearGuestSession()

    suspend fun updateBaseUrl(value: String) = core.updateBaseUrl(value)

    suspend fun authenticateMember(phoneNumber: String, password: String, isRegistration: Boolean): GuestSession =
        auth.authenticateMember(phoneNumber, password, isRegistration)

    /**
     * purpose defaults to "login", so a caller needs to pass it only for other flows, such as a
     * password reset.
     */
    suspend fun requestMemberVerificationCode(phoneNumber: String, purpose: String = "login"): VerificationCodeResponse {
        val result = auth.requestMemberVerificationCode(phoneNumber, purpose)
        return VerificationCodeResponse(result.retryAfterSeconds, result.debugCode)
    }

    suspend fun resetMemberPassword(phoneNumber: String, verificationCode: String, newPassword: String) {
        auth.resetMemberPassword(phoneNumber, verificationCode, newPassword)
    }

    suspend fun loginMemberWithVerificationCode(phoneNumber: String, verificationCode: String): GuestSession =
        auth.loginMemberWithVerificationCode(phoneNumber, verificationCode)

    suspend fun listMemberDevices(): List<MemberDevice> = auth.listMemberDevices()

    suspend fun revokeMemberDevice(sessionId: String) = auth.revokeMemberDevice(sessionId)

    suspend fun deactivateMemberAccount(phoneNumber: String, verificationCode: String) =
        auth.deactivateMemberAccount(phoneNumber, verificationCode)

    suspend fun migrateGuestData(guestAccessToken: String) =
        auth.migrateGuestData(guestAccessToken)

    suspend fun updateRiderGender(riderGender: String): GuestSession =
        auth.updateRiderGender(riderGender)

    suspend fun changePhoneNumber(
        oldPhoneNumber: String,
        oldVerificationCode: String,
        newPhoneNumber: String,
        newVerificationCode: String
    ) = auth.changePhoneNumber(oldPhoneNumber, oldVerificationCode, newPhoneNumber, newVerificationCode)

    /**
     * Both currentPassword and verificationCode are nullable and are forwarded unchanged; any rule
     * about which one must be present is left to the auth client.
     */
    suspend fun changePassword(
        currentPassword: String?,
        verificationCode: String?,
        newPassword: String
    ) = auth.changePassword(currentPassword, verificationCode, newPassword)

    suspend fun updateDisplayName(displayName: String): GuestSession = auth.updateDisplayName(displayName)

    suspend fun updateSignature(signature: String?): GuestSession = auth.updateSignature(signature)

    /**
     * Only modelId may be null; plate and note must be strings, even if empty.
     */
    suspend fun updateDefaultVehicle(modelId: String?, plate: String, note: String): GuestSession =
        auth.updateDefaultVehicle(modelId, plate, note)

    suspend fun deleteTrack(trackId: String) = track.deleteTrack(trackId)

    suspend fun updateTrackMetadata(trackId: String, title: String, subtitle: String, routeDetail: String, tags: List<String>) =
        track.updateTrackMetadata(trackId, title, subtitle, routeDetail, tags)

    suspend fun listVehicleBrands(): List<VehicleBrand> = vehicle.listVehicleBrands()

    suspend fun listVehicleModels(brandId: String? = null, keyword: String? = null, vehicleType: String? = null, limit: Int = 50): List<VehicleModel> =
        vehicle.listVehicleModels(brandId, keyword, vehicleType, limit)

    suspend fun createCustomVehicleModel(brandId: String, modelName: String, vehicleType: String, displacementCc: Int?, powerWatts: Int?): VehicleModel =
        vehicle.createCustomVehicleModel(brandId, modelName, vehicleType, displacementCc, powerWatts)

    /**
     * Arguments are forwarded by position, so this order must match
     * TrackApiClient.listPublishedTracks exactly. Swapping lat and lng, which are both Double?, or
     * two of the String? filters would still compile. With the defaults, a call passing only sort
     * and tag sends offset 0 and null for every other filter.
     */
    suspend fun listPublishedTracks(sort: String, tag: String?, offset: Int = 0, keyword: String? = null, lat: Double? = null, lng: Double? = null, maxDistanceMeters: Int? = null, city: String? = null, ownerUserId: String? = null): List<PublishedTrack> =
        track.listPublishedTracks(sort, tag, offset, keyword, lat, lng, maxDistanceMeters, city, ownerUserId)

    suspend fun listDiscoverCities(): List<CityWithCount> = track.listDiscoverCities()

    suspend fun listMyPublicationIds(session: GuestSession): Set<String> = track.listMyPublicationIds(session)

    suspend fun getPublicTrack(trackId: String): PublicTrackDetail = track.getPublicTrack(trackId)

    /**
     * A null trackId returns null without calling the track client; a non-null id can still yield
     * null from it.
     */
    suspend fun getShareLink(trackId: String?): String? = trackId?.let { track.getShareLink(it) }

    suspend fun setLike(trackId: String, active: Boolean): PublishedTrack = track.setLike(trackId, active)

    suspend fun setFavorite(trackId: String, active: Boolean): PublishedTrack = track.setFavorite(trackId, active)

    suspend fun setUserFollow(ownerUserId: String, active: Boolean): FollowUserResponse = track.setUserFollow(ownerUserId, active)

    /**
     * source defaults to "self_recorded". The two trim distances in meters are forwarded as given
     * and are not checked here.
     */
    suspend fun publishTrack(localTrack: LocalRideTrack, privacyTrimStartMeters: Int, privacyTrimEndMeters: Int, source: String = "self_recorded"): PublishedTrack =
        track.publishTrack(localTrack, privacyTrimStartMeters, privacyTrimEndMeters, source)

    suspend fun createTrackAnnotation(annotation: LocalTrackAnnotation) =
        track.createTrackAnnotation(annotation)

    suspend fun updateTrackAnnotation(trackId: String, annotationId: String, note: String) =
        track.updateTrackAnnotation(trackId, annotationId, note)

    suspend fun deleteTrackAnnotation(trackId: String, annotationId: String) =
        track.deleteTrackAnnotation(trackId, annotationId)

    /**
     * Bug feedback goes through the auth client, not the track client.
     */
    suspend fun submitBugFeedback(description: String) = auth.submitBugFeedback(description)

    suspend fun fetchBugFeedback(): List<BugFeedbackItem> = auth.fetchBugFeedback()

    suspend fun replyToBugFeedback(feedbackId: String, message: String) =
        auth.replyToBugFeedback(feedbackId, message)

    suspend fun unpublishTrack(trackId: String) = track.unpublishTrack(trackId)

    /**
     * Returns the new comment together with a PublishedTrack from the same call, so a caller can
     * update both the comment list and the track from one response.
     */
    suspend fun createComment(trackId: String, body: String, parentId: String? = null): Pair<TrackComment, PublishedTrack> =
        track.createComment(trackId, body, parentId)

    suspend fun deleteComment(trackId: String, commentId: String): PublishedTrack =
        track.deleteComment(trackId, commentId)

    /**
     * token is required but comes after the optional description, so a caller that leaves out
     * description must pass token as a named argument.
     */
    suspend fun reportContent(targetType: String, targetId: String, reason: String, description: String? = null, token: String) =
        track.reportContent(targetType, targetId, reason, description, token)

    /**
     * createCloudTrack, uploadTrackPoints, listMyTracks and getMyTrackDetail each come in two
     * overloads: one without a session and one taking an explicit GuestSession. Each forwards to
     * the matching track-client overload.
     */
    suspend fun createCloudTrack(localTrack: LocalRideTrack) =
        track.createCloudTrack(localTrack)

    suspend fun createCloudTrack(localTrack: LocalRideTrack, session: GuestSession) =
        track.createCloudTrack(localTrack, session)

    /**
     * sequenceOffset is forwarded unchanged. This class does no batching or renumbering of points.
     */
    suspend fun uploadTrackPoints(trackId: String, points: List<TrackPoint>, sequenceOffset: Int) =
        track.uploadTrackPoints(trackId, points, sequenceOffset)

    suspend fun uploadTrackPoints(trackId: String, points: List<TrackPoint>, sequenceOffset: Int, session: GuestSession) =
        track.uploadTrackPoints(trackId, points, sequenceOffset, session)

    suspend fun listMyTracks(limit: Int? = null, offset: Int = 0): List<CloudTrackSummary> =
        track.listMyTracks(limit, offset)

    /**
     * session comes first here, so positional limit and offset follow it. limit defaults to null,
     * unlike listVehicleModels, which defaults to 50.
     */
    suspend fun listMyTracks(session: GuestSession, limit: Int? = null, offset: Int = 0): List<CloudTrackSummary> =
        track.listMyTracks(session, limit, offset)

    suspend fun getMyTrackDetail(trackId: String): CloudTrackDetail =
        track.getMyTrackDetail(trackId)

    suspend fun getMyTrackDetail(trackId: String, session: GuestSession): CloudTrackDetail =
        track.getMyTrackDetail(trackId, session)

    suspend fun downloadPublishedTrack(trackId: String): DownloadedPublishedTrack =
        track.downloadPublishedTrack(trackId)

    /**
     * A null targetUserId is forwarded as null.
     */
    suspend fun getCreditRank(targetUserId: String? = null): CreditRankResponse = credit.getCreditRank(targetUserId)

    suspend fun listTrackTags(): List<TrackTagSummary> = credit.listTrackTags()

    suspend fun getCreditAccount(): CreditAccountResponse = credit.getCreditAccount()

    suspend fun uploadPoiPhoto(uri: Uri): ReportPhoto = poi.uploadPoiPhoto(uri)

    /**
     * violationDate and note may be null; photos is required but may be an empty list.
     */
    suspend fun verifyPoi(poiId: String, violationDate: String?, photos: List<ReportPhoto>, note: String? = null) =
        poi.verifyPoi(poiId, violationDate, photos, note)

    /** Details of one POI (opening hours, contact, summary); a failed lookup is a failure result. */
    suspend fun fetchPoiDetail(poiId: String): Result<PoiDetail> = runCatching { poi.fetchPoiDetail(poiId) }

    /**
     * Street address of a point from AMap's reverse geocoding. It needs an AMap web-service key
     * (setting amapWebKey); without one, or when the lookup fails, there is no address (null).
     */
    suspend fun fetchAmapAddress(latitude: Double, longitude: Double): String? = poi.fetchAmapAddress(latitude, longitude)

    suspend fun voteHelpful(poiId: String): Int = poi.voteHelpful(poiId)

    suspend fun voteUnhelpful(poiId: String): Int = poi.voteUnhelpful(poiId)

    /**
     * A null typeSpecific is replaced with a new empty JSONObject, so the poi client always
     * receives an object here. submitCorrection, by contrast, passes a null correctedFields
     * through unchanged.
     */
    suspend fun reportPoi(
        poiType: String, latitude: Double, longitude: Double, city: String?,
        title: String?, description: String?, typeSpecific: JSONObject?, photos: List<ReportPhoto>
    ) = poi.reportPoi(poiType, latitude, longitude, city, title, description, typeSpecific ?: JSONObject(), photos)

    suspend fun submitCorrection(poiId: String, errorTypes: List<String>, description: String?, photos: List<ReportPhoto> = emptyList(), correctedFields: JSONObject? = null) =
        poi.submitCorrection(poiId, errorTypes, description, photos, correctedFields)

    /**
     * The area is given as its south-west and north-east corners. A null types set is forwarded as
     * null, not as an empty set.
     */
    suspend fun fetchPOIs(swLat: Double, swLng: Double, neLat: Double, neLng: Double, types: Set<String>? = null): POIBoundsResponse =
        poi.fetchPOIs(swLat, swLng, neLat, neLng, types)

    /**
     * Returns a pair of the guides and a Boolean from the route guide client. mine and ridden both
     * default to false and offset defaults to 0.
     */
    suspend fun listRouteGuides(province: String, city: String, sort: String, offset: Int = 0, mine: Boolean = false, ridden: Boolean = false): Pair<List<RouteGuide>, Boolean> =
        routeGuide.listGuides(province, city, sort, offset, mine, ridden)

    suspend fun listRouteGuideRegions(): List<RouteGuideRegion> =
        routeGuide.listRegions()

    suspend fun getRouteGuide(id: String): RouteGuideDetail = routeGuide.getGuide(id)

    /**
     * Same null short-circuit as getShareLink: a null id returns null with no call to the route
     * guide client.
     */
    suspend fun getRouteGuideShareLink(id: String?): String? = id?.let { routeGuide.getShareLink(it) }

    /**
     * The caller supplies the new guide's id, and create returns only the guide.
     */
    suspend fun createRouteGuide(id: String, title: String, province: String, city: String, body: String, trackIds: List<String>): RouteGuide =
        routeGuide.createGuide(id, title, province, city, body, trackIds)

    /**
     * Update returns both the guide and a list of RouteGuideTrackRef from the same call.
     */
    suspend fun updateRouteGuide(id: String, title: String, province: String, city: String, body: String, trackIds: List<String>): Pair<RouteGuide, List<RouteGuideTrackRef>> =
        routeGuide.updateGuide(id, title, province, city, body, trackIds)

    suspend fun setRouteGuideLike(id: String, active: Boolean): RouteGuide =
        routeGuide.setLike(id, active)

    suspend fun setRouteGuideRidden(id: String, active: Boolean): RouteGuide =
        routeGuide.setRidden(id, active)

    /**
     * Mirrors createComment for tracks: the new comment comes paired with a RouteGuide from the
     * same response.
     */
    suspend fun createRouteGuideComment(id: String, body: String, parentId: String? = null): Pair<RouteGuideComment, RouteGuide> =
        routeGuide.createComment(id, body, parentId)

    suspend fun deleteRouteGuideComment(id: String, commentId: String): RouteGuide =
        routeGuide.deleteComment(id, commentId)

    /**
     * limit defaults to 10; city, title and body are forwarded as given.
     */
    suspend fun suggestRouteGuideTracks(city: String, title: String, body: String, limit: Int = 10): List<RouteGuideTrackRef> =
        routeGuide.suggestTracks(city, title, body, limit)

    /**
     * Unlike reportContent, this takes only an id and a reason, with no token or description.
     */
    suspend fun reportRouteGuide(id: String, reason: String) =
        routeGuide.reportGuide(id, reason)
}
