// Stand-in for the host SDK's app behaviors (not served by any registry): the host fires them, modules listen.
package com.salesforce.marketingcloud.sfmcsdk.components.behaviors

import java.util.EnumSet

enum class BehaviorType { APPLICATION_FOREGROUNDED, APPLICATION_BACKGROUNDED, SCREEN_ENTRY, APP_VERSION_CHANGED }

sealed class Behavior(val type: BehaviorType) {
    open val appName: String? = null
    open val appVersion: String? = null

    class AppForegrounded : Behavior(BehaviorType.APPLICATION_FOREGROUNDED)
    class AppBackgrounded : Behavior(BehaviorType.APPLICATION_BACKGROUNDED)
    class ScreenEntry(val name: String) : Behavior(BehaviorType.SCREEN_ENTRY)
    class AppVersionChanged(val previousVersion: String?, override val appVersion: String?) :
        Behavior(BehaviorType.APP_VERSION_CHANGED)
}

fun interface BehaviorListener {
    fun onBehavior(behavior: Behavior)
}

class BehaviorManager {
    private val listeners = mutableMapOf<BehaviorListener, Set<BehaviorType>>()

    @Synchronized
    fun registerForBehaviors(types: EnumSet<BehaviorType>, listener: BehaviorListener) {
        listeners[listener] = (listeners[listener] ?: emptySet()) + types
    }

    @Synchronized
    fun unregisterForAllBehaviors(listener: BehaviorListener) {
        listeners.remove(listener)
    }

    /** The host fires a behavior; each listener registered for its type hears it. */
    fun onBehavior(behavior: Behavior) {
        val targets = synchronized(this) { listeners.filterValues { behavior.type in it }.keys.toList() }
        targets.forEach { it.onBehavior(behavior) }
    }
}
