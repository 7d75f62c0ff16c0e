/*
 * Sign-in failure carrying a message and, optionally, the underlying cause.
 */
package com.example.furumi_android.domain.model

class AuthException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
