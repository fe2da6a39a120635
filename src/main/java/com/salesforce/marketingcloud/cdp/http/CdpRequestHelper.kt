package com.salesforce.marketingcloud.cdp.http

import android.os.Build

import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.sfmcsdk.components.http.Request

import org.json.JSONObject

internal object CdpRequestHelper {

    // Generates the base request builder for the cdp api.
    private fun baseCdpRequestBuilder(config: CdpConfig) = Request.Builder().apply {
        // Using addOrReplaceHeader means a header set twice keeps one value rather than
        // duplicating it.
        addOrReplaceHeader("Content-Type", "application/json")
        addOrReplaceHeader("Accept", "application/json")
        addOrReplaceHeader("User-Agent", getUserAgent(config))
    }

    // Builds the user agent string for the request.
    private fun getUserAgent(config: CdpConfig): String {
        // For example, "CdpSdk/2.0.2 (Android 14; <manufacturer>; <model>)
        // <package>/<versionName>".
        var agent =
            "CdpSdk/2.0.2 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER}; ${Build.MODEL}) "
        agent += "${config.appPackageName}/${config.appVersionName}"

        return agent
    }

    // Generates a request that can be used to refresh the auth token.
    fun generateAuthRequest(config: CdpConfig, deviceId: String): Request =
        baseCdpRequestBuilder(config).apply {
            method("POST")
            url(config.endpoint, "/authentication")
            val body = JSONObject()
                .put("appSourceId", config.appId)
                .put("deviceId", deviceId)
                .toString()
            requestBody(body)
            name("AUTH")
        }.build()

    // Generates a request that can be used to post events.
    fun generateEventRequest(
        config: CdpConfig,
        body: String,
        tag: String?
    ): Request = baseCdpRequestBuilder(config).apply {
        method("POST")
        url(config.endpoint, "/events")

        requestBody(body)
        name(EVENT_REQUEST_NAME)
        // The tag is set only when one is given, and a null tag leaves the request untagged.
        tag?.let { this.tag(it) }
    }.build()

    internal const val EVENT_REQUEST_NAME = "EVENT"
}
