/*
 * The suspending refresh that LoginManager.refreshTokens delegates to.
 */
package com.ralnotor.troposphere.utils

interface TokenProvider {
    suspend fun refreshTokens(): Result<Boolean>
}
