/*
 * Holds a track id with a message, compared by value.
 */
package com.elnedex.ridediary.ui

data class SharePublishFailure(val trackId: String, val message: String)
