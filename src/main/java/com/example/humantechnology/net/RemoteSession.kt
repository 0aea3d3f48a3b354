/*
 * Bundles access and refresh tokens with user id, email, nickname and expiry into one immutable
 * value.
 */
package com.example.humantechnology.net

data class RemoteSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
    val nickname: String,
    val expiresAt: Long
)
