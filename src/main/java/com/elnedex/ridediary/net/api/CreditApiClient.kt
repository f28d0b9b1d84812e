/*
 * Fetches credit and tag data through ApiClientCore and turns the JSON replies into model objects.
 * The credit calls first obtain a guest session from the core, then send its access token with the
 * request. The tag listing goes out without a token. Missing numeric fields read as 0 through opt
 * lookups, and blank names get a fixed placeholder text.
 */
package com.elnedex.ridediary.net.api

import com.elnedex.ridediary.model.CreditAccountResponse
import com.elnedex.ridediary.model.CreditAccountSummary
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.CreditRankResponse
import com.elnedex.ridediary.model.TrackTagSummary
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.orEmpty

class CreditApiClient internal constructor(
    private val core: ApiClientCore,
) {
    /**
     * A null targetUserId requests the plain rank path; any other value is appended as a userId
     * query parameter, e.g. "u1" gives "/tracks/credits/rank?userId=u1".
     */
    suspend fun getCreditRank(targetUserId: String? = null): CreditRankResponse {
        // The session has to exist before the request because its access token is sent with it.
        val authSession = core.ensureGuestSession()
        val path = if (targetUserId == null) "/tracks/credits/rank" else "/tracks/credits/rank?userId=${targetUserId}"
        val response = core.request(path = path, accessToken = authSession.accessToken)
        // The list is presized to the array length; getJSONObject throws if an element is not a
        // JSON object.
        val entries = response.optJSONArray("entries").orEmpty().let { array ->
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        CreditRankEntry(
                            rank = item.optInt("rank", 0),
                            userId = item.optString("userId"),
                            displayName = item.optString("displayName").ifBlank { "新来的摩友" },
                            balance = item.optInt("balance", 0),
                            totalEarned = item.optInt("totalEarned", 0),
                            totalSpent = item.optInt("totalSpent", 0)
                        )
                    )
                }
            }
        }
        return CreditRankResponse(entries = entries)
    }

    suspend fun listTrackTags(): List<TrackTagSummary> {
        // No accessToken is passed here, so this call does not set up a guest session.
        val response = core.request(path = "/tracks/tags")
        val array = response.optJSONArray("tags").orEmpty()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    TrackTagSummary(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        slug = item.optString("slug"),
                        groupName = item.optString("groupName").ifBlank { "路线标签" },
                        sortOrder = item.optInt("sortOrder", 0)
                    )
                )
            }
        }
    }

    suspend fun getCreditAccount(): CreditAccountResponse {
        val authSession = core.ensureGuestSession()
        val response = core.request(path = "/tracks/credits/me", accessToken = authSession.accessToken)
        // Unlike the opt lookups, getJSONObject throws when "account" is absent, so a reply
        // without it fails instead of yielding a zero balance.
        val accountJson = response.getJSONObject("account")
        return CreditAccountResponse(
            account = CreditAccountSummary(
                userId = accountJson.optString("userId"),
                balance = accountJson.optInt("balance", 0),
                totalEarned = accountJson.optInt("totalEarned", 0),
                totalSpent = accountJson.optInt("totalSpent", 0)
            )
        )
    }

}
