/*
 * Supplies auth headers to the network layer by keeping one token under "authToken" in the given
 * SharedPreferences. A refresh builds an auth request from the config and the consent manager's
 * device id, runs it synchronously, and stores whatever token the reply carries, which clears the
 * cache when it carries none. It then tells the listener if the reply reports a deprovisioned
 * tenant.
 */
package com.salesforce.marketingcloud.cdp.http

import android.content.SharedPreferences

import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.getStringOrNull
import com.salesforce.marketingcloud.sfmcsdk.components.http.Authenticator
import com.salesforce.marketingcloud.sfmcsdk.components.http.NetworkManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Response

import java.net.HttpURLConnection

import org.json.JSONObject

internal class CdpAuthenticator(
    private val config: CdpConfig,
    private val networkManager: NetworkManager,
    private val networkPreferences: SharedPreferences,
    private val consentManager: ConsentManager,
    private val cdpAuthenticatorListener: CdpAuthenticatorListener
) : Authenticator() {

    internal interface CdpAuthenticatorListener {
        fun onTenantDeprovisioned()
    }

    companion object {
        const val TAG = "~!CdpAuthenticator"

        const val KEY_AUTH_TOKEN = "authToken"
        const val AUTH_HEADER_KEY = "authToken"
    }

    // An unauthorized response with the APP_SOURCE_UNKNOWN error code means the tenant is gone.
    private fun isTenantDeprovisioned(response: Response): Boolean {
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            val body = response.body
            if (body != null && JSONObject(body).getStringOrNull("errorCode") == "APP_SOURCE_UNKNOWN") {
                return true
            }
        }
        return false
    }

    override fun deleteCachedToken() {
        // Removing the entry makes getCachedTokenHeader return null until a refresh stores a new
        // token.
        storeAuthToken(null)
    }

    override fun getCachedTokenHeader(): Pair<String, String>? =
        networkPreferences.getString(KEY_AUTH_TOKEN, null)?.let { Pair(AUTH_HEADER_KEY, it) }

    /**
     * Yields null when the body is null or has no "token" value; a body that is not JSON makes
     * JSONObject throw.
     */
    internal fun parseAuthToken(response: Response): String? =
        response.body?.let {
            val json = JSONObject(it)
            json.getStringOrNull("token")
        }

    override fun refreshAuthTokenHeader(): Pair<String, String>? {

        // Requests a new token, caches it and returns it as the auth header.
        val deviceId = consentManager.deviceId ?: return null
        val request = CdpRequestHelper.generateAuthRequest(config, deviceId)
        val response = networkManager.executeSync(request)
        val token = parseAuthToken(response)

        // Runs before the deprovision check, so an error reply without a token also wipes the
        // previously cached token.
        storeAuthToken(token)

        if (isTenantDeprovisioned(response)) {
            cdpAuthenticatorListener.onTenantDeprovisioned()
        }

        // Example: a stored token "abc" is returned as the pair ("authToken", "abc").
        return token?.let { Pair(AUTH_HEADER_KEY, it) }
    }

    internal fun storeAuthToken(token: String?) {
        networkPreferences.edit().also {
            if (token == null) {
                it.remove(KEY_AUTH_TOKEN)
            } else {
                it.putString(KEY_AUTH_TOKEN, token)
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            it.apply()
        }
    }
}
