/*
 * Login, token-refresh and logout hooks; only onLogin lacks a default.
 */
package com.ralnotor.troposphere.utils

interface LoginPlugin {
    suspend fun onTokenRefresh(claims: Map<String, String>): Result<Boolean> = Result.success(true)
    suspend fun onLogin(claims: Map<String, String>): Result<Boolean>
    suspend fun onLogout() {}
}
