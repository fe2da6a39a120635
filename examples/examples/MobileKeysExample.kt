/*
 * Plays the Flutter engine's side of the mobile key plugin. It attaches the plugin to an engine
 * binding and a started Activity, then sends the method calls Dart would send over the
 * mobile_key_flutter channel. It prints each reply and each message the plugin sends toward Dart,
 * then detaches from the Activity before the engine, the reverse of the attach order.
 */
package examples

import android.app.Activity
import android.os.Looper
import app.mobilekey.MobileKeysPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Flutter engine's part: attach the plugin, then send the calls Dart would send. */
@RunWith(RobolectricTestRunner::class)
class MobileKeysExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        // Prints what the plugin sends back to Dart, such as status messages, apart from the
        // direct replies.
        messenger.setDartListener { _, method, arguments -> println("  to Dart: $method($arguments)") }
        val plugin = MobileKeysPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        // setup() takes the Activity through create, start and resume before the plugin is bound
        // to it.
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))

        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) = println("  reply: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  error: $errorMessage")
            override fun notImplemented() = println("  reply: not implemented")
        }
        // The order matters: initialize first, then set up the endpoint before the key calls, and
        // terminate before the last setup. That setup's empty invitation code shows the failure
        // path.
        listOf(
            "initializedMobileKey" to null, "isKeyExist" to null,
            "setupEndpoint" to mapOf("invitationCode" to "ABCD-EFGH-1234"), "updateEndpoint" to null,
            "isKeyExist" to null, "downloadKey" to null, "openLock" to null, "stopScanning" to null,
            "terminateEndpoint" to null, "unlockEverything" to null, "setupEndpoint" to mapOf("invitationCode" to ""),
        ).forEach { (method, arguments) ->
            println("$method ${arguments ?: ""}")
            messenger.call("mobile_key_flutter", MethodCall(method, arguments), reply)
            // Replies and follow-up work are posted to the main looper; idling runs them, so each
            // call's output prints before the next call.
            shadowOf(Looper.getMainLooper()).idle()
        }
        plugin.onDetachedFromActivity()
        // The engine binding passed here is a new object carrying the same messenger as the one
        // used to attach.
        plugin.onDetachedFromEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }
}
