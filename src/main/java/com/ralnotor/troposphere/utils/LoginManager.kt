/*
 * Keeps one session state per controller, keyed by a name derived from the controller's class, and
 * rebuilds the shared login view after every update. Each update picks the active session from the
 * stored entries and writes per-provider and global login keys into Environment.env. It then sends
 * the email hash and posts "login.session.changed" only when the overall logged-in flag flips. The
 * object also holds the token provider and login plugins; refreshTokens simply delegates to that
 * provider.
 */
package com.ralnotor.troposphere.utils

import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.utils.logging.TropoLogger

object LoginManager {
    data class SessionInfo(val isLoggedIn: Boolean, 
                         val userEmail: String? = null, 
                         val userId: String? = null, 
                         val claims: Map<String, String>? = null)

    private var activeSessionInfo: SessionInfo? = null
    private var isLoggedIn = false
    private var tokenProvider: TokenProvider? = null
    private val states = mutableMapOf<String, SessionInfo>()
    private val loginPlugins = mutableListOf<LoginPlugin>()

    fun updateSessionInfo(module: Controller<*>, info: SessionInfo) {
        TropoLogger.d("LoginManager", "${module.name} updated login info $info")
        // The map is insertion-ordered, so a repeat update from the same controller replaces its
        // entry but keeps the position from its first update.
        states[module.name] = info.copy()
        // Reset so that getSessionInfo returns null when no entry is logged in.
        activeSessionInfo = null
        
        val env = Environment.env
        env["session_provider"] = null
        var newLoginEmail: String? = null
        var newUserId: String? = null
        var newIsLoggedIn = false
        var winningId: String? = null
        
        // The first logged-in provider, in registration order, becomes the active session
        states.forEach { (name, sessionInfo) ->
            if (!newIsLoggedIn && sessionInfo.isLoggedIn) {
                newLoginEmail = sessionInfo.userEmail
                newUserId = sessionInfo.userId
                newIsLoggedIn = true
                winningId = name
                activeSessionInfo = sessionInfo
            }
            // Written for every entry, whether or not it wins.
            env["${name}_is_logged_in"] = sessionInfo.isLoggedIn
        }

        env["session_provider"] = winningId
        env["is_logged_in"] = newIsLoggedIn
        env["email_address"] = newLoginEmail
        // The same email goes under two keys and is null when nobody is logged in.
        env["user_email"] = newLoginEmail
        env["user_id"] = newUserId

        DeviceDataManager.getInstance().sendEmailHash(newLoginEmail)

        // Compared against the previous aggregate, so a second provider logging in while one
        // already is posts nothing.
        if (isLoggedIn != newIsLoggedIn) {
            TropoLogger.d("LoginManager", "Session changed, isLoggedIn: $newIsLoggedIn")
            NotificationCenter.postNotification("login.session.changed")
            isLoggedIn = newIsLoggedIn
        }
    }

    val Controller<*>.name: String
        get() = this::class.simpleName!!.lowercase().replace("controller", "")

    fun addLoginPlugin(plugin: LoginPlugin) {
        loginPlugins.add(plugin)
    }

    fun getLoginPlugins(): Iterator<LoginPlugin> = loginPlugins.iterator()

    suspend fun refreshTokens(): Result<Boolean> {
        // With no provider set, this reports success(false) rather than a failure.
        return tokenProvider?.refreshTokens() ?: Result.success(false)
    }

    fun getSessionInfo(): SessionInfo? = activeSessionInfo

    fun setTokenProvider(provider: TokenProvider) {
        tokenProvider = provider
    }
}
