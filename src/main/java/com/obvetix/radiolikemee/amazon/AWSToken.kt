/*
 * Holds an access token and an optional refresh token as one value.
 */
package com.obvetix.radiolikemee.amazon

data class AWSToken(
    val accessToken: String,
    val refreshToken: String?
)
