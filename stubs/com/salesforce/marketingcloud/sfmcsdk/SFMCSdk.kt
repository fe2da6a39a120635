// Stand-in for the host SDK that loads the CDP module (not served by any registry): only what the module calls.
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorManager
import com.salesforce.marketingcloud.sfmcsdk.components.encryption.EncryptionManager
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Authenticator
import com.salesforce.marketingcloud.sfmcsdk.components.http.NetworkManager
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity
import com.salesforce.marketingcloud.sfmcsdk.components.storage.StorageManager
import com.salesforce.marketingcloud.sfmcsdk.components.utils.SdkExecutors
import java.util.UUID

/** The host SDK; [requestSdk] hands its one instance to the caller. */
class SFMCSdk private constructor(val identity: Identity) {
    companion object {
        private val instance by lazy { SFMCSdk(Identity(UUID.randomUUID().toString(), "Android")) }

        @JvmStatic
        fun requestSdk(listener: (SFMCSdk) -> Unit) = listener(instance)
    }
}

/** The host's shared parts, over the app's context, handed to a module when the host loads it. */
class SFMCSdkComponents(val context: Context) {
    val executors = SdkExecutors()
    val behaviorManager = BehaviorManager()
    val eventManager = EventManager()
    val storageManager = StorageManager(context)
    val encryptionManager = EncryptionManager(storageManager.getSecurePrefs("encryption"))

    fun createNetworkManager(): NetworkManager = NetworkManager(executors, null)

    fun createNetworkManager(authenticator: Authenticator): NetworkManager = NetworkManager(executors, authenticator)
}
