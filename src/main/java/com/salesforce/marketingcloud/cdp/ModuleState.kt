/*
 * Holds the module's lifecycle states and the types that hand the module to the app:
 * WhenReadyHandler passes the module to a CdpReadyListener, and CdpSdkInitializationStatus reports
 * whether setup succeeded.
 */
package com.salesforce.marketingcloud.cdp

enum class ModuleState { NONE, INITIALIZING, READY, TENANT_DEPROVISIONED }

/** The app's callback, given the module once it is ready. */
fun interface CdpReadyListener {
    fun ready(sdk: CdpSdk)
}

internal class WhenReadyHandler(val listener: CdpReadyListener) {
    /**
     * Calls the listener directly on the caller's thread.
     */
    fun deliverSdk(sdk: CdpSdk) = listener.ready(sdk)
}

interface InitializationStatus {
    val initializationSucceeded: Boolean
}

data class CdpSdkInitializationStatus(override val initializationSucceeded: Boolean) : InitializationStatus
