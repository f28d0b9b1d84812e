/*
 * Checks the vehicle catalogue and the bug-feedback thread against the stub server. It covers
 * brand and model listing, adding a custom model and finding it by keyword, and submitting,
 * listing and replying to feedback.
 */
package com.elnedex.ridediary.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleAndFeedbackApiTest : StubBackendTest() {

    @Test
    fun brandsModelsAndCustomModel() = runBlocking<Unit> {
        val honda = client.listVehicleBrands().single { it.slug == "honda" }
        assertEquals(listOf("CB400F", "CM300"), client.listVehicleModels(brandId = honda.id).map { it.displayName })
        val custom = client.createCustomVehicleModel(honda.id, "CB750 Hornet", "motorcycle", 755, null)
        assertEquals(listOf("本田", "CB750 Hornet"), listOf(custom.brandName, custom.displayName))
        assertFalse(custom.isPopular)
        // Keyword search ignores case, so "hornet" finds the custom CB750 Hornet.
        assertEquals(listOf(custom.id), client.listVehicleModels(keyword = "hornet", vehicleType = "motorcycle").map { it.id })
    }

    @Test
    fun bugFeedbackSubmittedListedAndReplied() = runBlocking<Unit> {
        client.submitBugFeedback("  地图不显示  ")
        val item = client.fetchBugFeedback().single()
        // Surrounding spaces are trimmed from the description, and new feedback starts with status
        // open.
        assertEquals(listOf("地图不显示", "open"), listOf(item.description, item.adminStatus))
        client.replyToBugFeedback(item.id, "重启后好了")
        val reply = client.fetchBugFeedback().single().replies.single()
        // The rider's own reply is tagged with sender type user.
        assertEquals(listOf("user", "重启后好了"), listOf(reply.senderType, reply.message))
    }
}
