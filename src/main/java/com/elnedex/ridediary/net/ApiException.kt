/*
 * An IllegalStateException that carries a numeric status code alongside its message.
 */
package com.elnedex.ridediary.net

class ApiException(
    val statusCode: Int,
    message: String
) : IllegalStateException(message)
