/*
 * Holds the app's settings for the module; the derived properties read the package name, label and
 * version from the Context on every access, not once. JvmOverloads generates constructors that
 * leave out trailing defaults, so Java callers can pass only the first three values.
 */
package com.salesforce.marketingcloud.cdp

import android.content.Context
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import org.json.JSONObject

/**
 * The module's settings, built by the app and handed to [CdpSdk.configure].
 */
data class CdpConfig @JvmOverloads constructor(
    val context: Context,
    val appId: String,
    val endpoint: String,
    val trackScreens: Boolean = false,
    val trackLifecycle: Boolean = false,
    val sessionTimeoutInSeconds: Long = 1800,
) {
    val moduleIdentifier: ModuleIdentifier get() = ModuleIdentifier.CDP
    val moduleApplicationId: String get() = appId
    val appPackageName: String get() = context.packageName
    /**
     * loadLabel gives the label from the application info as the launcher would show it.
     */
    val appName: String get() = context.applicationInfo.loadLabel(context.packageManager).toString()
    /**
     * versionName can be null, and getPackageInfo is called on each access.
     */
    val appVersionName: String?
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /**
     * A new JSONObject on each read, so editing it leaves the config unchanged; context is left
     * out, and sessionTimeoutInSeconds defaults to 1800, which is 30 minutes.
     */
    val state: JSONObject
        get() = JSONObject()
            .put("appId", appId)
            .put("endpoint", endpoint)
            .put("trackScreens", trackScreens)
            .put("trackLifecycle", trackLifecycle)
            .put("sessionTimeoutInSeconds", sessionTimeoutInSeconds)
}
