/*
 * Tracks the current app session and persists it so it can outlive a process restart. On
 * construction it records whether this is the first launch, restores or creates a session, and
 * only then subscribes to foreground and background behaviors. Backgrounding stamps a pause time
 * on the session. Foregrounding reuses the stored session if it is still within the timeout and
 * otherwise starts a new one. A session that was never backgrounded survives only a shorter
 * headless window of at most ten seconds.
 */
package com.salesforce.marketingcloud.cdp.session

import android.content.SharedPreferences

import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorListener
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorManager
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorType

import java.util.EnumSet
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class SessionManager(
    sessionTimeoutInSeconds: Long,
    private val behaviorManager: BehaviorManager,
    private val sessionPreferences: SharedPreferences,
) : BehaviorListener {

    private val sessionPreferencesEditor = sessionPreferences.edit()
    private val sessionTimeoutInMillis = sessionTimeoutInSeconds * 1000
    /**
     * For example, an 1800-second timeout gives 1,800,000 ms for paused sessions but only 10,000
     * ms here, while a 5-second timeout stays at 5000 ms.
     */
    private val headlessSessionTimeoutInMillis =
        (sessionTimeoutInMillis.coerceAtMost(TimeUnit.SECONDS.toMillis(10)))

    /**
     * Stays true for this process until the first background event. The persisted flag is written
     * false at construction, so later launches read false.
     */
    var firstLaunch: Boolean = true

    /**
     * This is assigned in init before behavior registration, because both sessionId and onBehavior
     * read it.
     */
    var session: Session
    val sessionId
        get() = session.id

    fun getState(): JSONObject {
        val state = JSONObject()
        state.put("sessionId", sessionId)
        return state
    }

    private fun clearSessionFromPrefs() {
        sessionPreferencesEditor.remove(Session.KEY_SESSION).apply()
    }

    private fun isSessionValid(session: Session) : Boolean {
        return when (session.paused) {
            // The user has not backgrounded the app yet.  Consider the session
            // valid if its elapsed time since instantiation is less than the headless timeout.
            null -> session.created + headlessSessionTimeoutInMillis > System.currentTimeMillis()

            // The user has backgrounded the app.  Check that they haven't been away too long.
            else -> session.paused + sessionTimeoutInMillis > System.currentTimeMillis()
        }
    }

    private fun reuseOrCreateSession(): Session {
        sessionPreferences.getString(Session.KEY_SESSION, null)?.let { sessionJson ->
            Session.fromJsonString(sessionJson)?.let { storedSession ->
                if (isSessionValid(storedSession)) {
                    // Clearing paused marks the reused session as active again, and the stored
                    // copy is rewritten to match.
                    return storedSession.copy(paused = null).also { saveSessionToPrefs(it) }
                }
            }
        }
        // Reached for a missing, unparsable or timed-out session, which is replaced by one with a
        // fresh UUID and creation time.
        clearSessionFromPrefs()
        return Session().also { saveSessionToPrefs(it) }
    }

    private fun saveSessionToPrefs(session: Session) {
        sessionPreferencesEditor.putString(Session.KEY_SESSION, session.toJsonString())
            .apply()
    }

    private fun updateSession(session: Session){
        this.session = session
        saveSessionToPrefs(session)
    }

    override fun onBehavior(behavior: Behavior) {
        if (behavior is Behavior.AppForegrounded) {
            session = reuseOrCreateSession()
        } else if (behavior is Behavior.AppBackgrounded) {
            updateSession(session.copy(paused = System.currentTimeMillis()))
            firstLaunch = false
        }
    }

    fun tearDown() {
        behaviorManager.unregisterForAllBehaviors(this)
    }

    init {
        firstLaunch = sessionPreferences.getBoolean(KEY_FIRST_LAUNCH, true)
        if (firstLaunch) {
	        sessionPreferencesEditor.putBoolean(KEY_FIRST_LAUNCH, false).apply()
        }
        session = reuseOrCreateSession()
        behaviorManager.registerForBehaviors(
            EnumSet.of(
                BehaviorType.APPLICATION_BACKGROUNDED,
                BehaviorType.APPLICATION_FOREGROUNDED,
            ),
            this,
        )
    }

    companion object {
        const val KEY_FIRST_LAUNCH = "firstLaunch"
    }
}
