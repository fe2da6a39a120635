/*
 * Tests the mobile key plugin through its Flutter method channel under Robolectric. attach runs
 * before each test and leaves the API initialized, with no endpoint and an empty record of
 * messages sent to Dart. Replies are posted to the main looper: call idles the looper and expects
 * exactly one reply, while send leaves the looper alone for tests that step through tasks one at a
 * time. The API comes from MobileKeysApi.getInstance and is shared by all tests, so its state
 * carries over between them.
 */
package app.mobilekey

import android.app.Activity
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.assaabloy.mobilekeys.api.MobileKeysApi
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileKeysPluginTest {
    private val messenger = BinaryMessenger()
    private val toDart = mutableListOf<String>()
    private val plugin = MobileKeysPlugin()
    private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    /** Attaches the plugin as the engine does, with an initialized API and no endpoint. */
    @Before
    fun attach() {
        // Records each outgoing message as "method:arguments" so tests can compare them as
        // strings.
        messenger.setDartListener { _, method, arguments -> toDart.add("$method:$arguments") }
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        assertEquals("{\"success\": true}", call("initializedMobileKey"))
        // Terminating clears an endpoint left in the shared API by an earlier test.
        call("terminateEndpoint")
        // Clears the record so attach's own messages do not reach the assertions.
        toDart.clear()
    }

    private fun send(method: String, arguments: Any?, replies: MutableList<String>) =
        messenger.call("mobile_key_flutter", MethodCall(method, arguments), object : MethodChannel.Result {
            // Successful results are stored as their string form, and every error becomes "error".
            override fun success(result: Any?) { replies.add("$result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error") }
            override fun notImplemented() { replies.add("notImplemented") }
        })

    private fun call(method: String, arguments: Any? = null): String {
        val replies = mutableListOf<String>()
        send(method, arguments, replies)
        shadowOf(Looper.getMainLooper()).idle()
        // single fails on a missing reply and on a double reply.
        return replies.single()
    }

    @Test
    fun initializeSetsUpTheApiOnce() {
        assertTrue(MobileKeysApi.getInstance().isInitialized)
        // With no endpoint there is no key.
        assertEquals("false", call("isKeyExist"))
    }

    @Test
    fun setupUpdateAndDownloadGiveAKey() {
        // Before setup, both update and download answer failure.
        assertEquals("{\"success\": false}", call("updateEndpoint"))
        assertEquals("{\"success\": false}", call("downloadKey"))
        assertEquals("{\"success\": true}", call("setupEndpoint", mapOf("invitationCode" to "ABCD-1234")))
        // Setup alone gives no key; the update below brings it.
        assertEquals("false", call("isKeyExist"))
        assertEquals("{\"success\": true}", call("updateEndpoint"))
        assertEquals("true", call("isKeyExist"))
        assertEquals("{\"success\": true}", call("downloadKey"))
        // After download the API lists two keys.
        assertEquals(2, MobileKeysApi.getInstance().mobileKeys.listMobileKeys().size)
    }

    @Test
    fun setupRetriesOnceThenAnswersFailure() {
        val replies = mutableListOf<String>()
        // A blank invitation code takes the failure path.
        send("setupEndpoint", mapOf("invitationCode" to " "), replies)
        // The first task is the first attempt: it fails and queues a retry without replying.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(replies.isEmpty())
        // The second task is the retry, which fails and sends the single failure reply.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(listOf("{\"success\": false}"), replies)
        // No third attempt is queued.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        // A missing invitationCode argument answers with an error, not with the failure JSON.
        assertEquals("error", call("setupEndpoint", emptyMap<String, String>()))
    }

    @Test
    fun openLockScansWithItsNotificationUntilStopped() {
        assertEquals("{\"success\": true}", call("openLock"))
        // Opening a lock reports Start-Scanning to Dart.
        assertEquals(listOf("mobileKeyStatusMessage:Start-Scanning"), toDart)
        val controller = MobileKeysApi.getInstance().readerConnectionController
        assertTrue(controller.isHceEnabled)
        val notification = controller.foregroundNotification
        assertEquals("com.regalhotel.club", notification.channelId)
        assertEquals("Mobile Access is running", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        // stopScanning answers "true" and removes both the notification and HCE.
        assertEquals("true", call("stopScanning"))
        assertNull(controller.foregroundNotification)
        assertEquals(false, controller.isHceEnabled)
    }

    @Test
    fun terminateAnswersAtOnceAndReportsItsOutcomeLater() {
        call("setupEndpoint", mapOf("invitationCode" to "ABCD-1234"))
        val replies = mutableListOf<String>()
        send("terminateEndpoint", null, replies)
        // The fixed acknowledgement comes back at once, before the looper runs, and nothing has
        // gone to Dart yet.
        assertEquals(listOf("call from Kotlin mobile key terminateEndpoint"), replies)
        assertTrue(toDart.isEmpty())
        // Idling runs the termination, which reports its outcome to Dart.
        shadowOf(Looper.getMainLooper()).idle()
        // A second terminate finds no endpoint and reports failure.
        call("terminateEndpoint")
        // The two outcomes arrive as status messages in the order they happened.
        assertEquals(listOf("mobileKeyStatusMessage:TerminateEndpoint-Completed", "mobileKeyStatusMessage:TerminateEndpoint-Failed"), toDart)
    }

    @Test
    fun otherMethodsAreNotImplementedAndDetachingEndsTheChannel() {
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", call("fly"))
        plugin.onDetachedFromActivityForConfigChanges()
        // This Activity is only built, not set up, and reattaching still works.
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).get()))
        plugin.onDetachedFromActivity()
        // After detaching from the Activity the channel still answers.
        assertEquals("false", call("isKeyExist"))
        plugin.onDetachedFromEngine(binding)
        // After the plugin detaches from the engine, calls no longer reach it and answer
        // notImplemented.
        assertEquals("notImplemented", call("isKeyExist"))
    }
}
