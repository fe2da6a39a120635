/*
 * Bridges a Flutter method channel named mobile_key_flutter to the Mobile Keys SDK singleton,
 * mapping each incoming method name to an SDK call and answering on the same channel.
 * onAttachedToEngine must run first, since it sets the channel and context the handlers rely on.
 * Most replies are JSON strings like {"success": true}, while isKeyExist and stopScanning reply
 * with booleans. Asynchronous SDK work answers through MobileKeysCallback objects, and
 * terminateEndpoint and startScanning also push progress strings to Dart through
 * mobileKeyStatusMessage. Scanning runs in the foreground with a notification whose channel is
 * created here on API 26 and later.
 */
package app.mobilekey

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class MobileKeysPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var activity: Activity
    /**
     * Holds the current activity binding: set on attach and reattach, and cleared on either
     * detach, so null means no activity is attached.
     */
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Assigned only in the initializedMobileKey flow, so calling isKeyExist before that throws
     * UninitializedPropertyAccessException when this lateinit property is read.
     */
    private lateinit var mobileKeysFactory: MobileKeysApi

    /**
     * Passed as the only element of the scan-level array given to ScanConfiguration.Builder.
     */
    private val scanLevel: Int = 9
    private val scanPeriod = 10


    /**
     * Registers a low-importance channel, so the scanning notification shows without sound.
     * NotificationChannel exists only on API 26 and later, so createNotification calls this only
     * there. Android does not add a second channel when this id already exists, so each scan start
     * can call it again.
     */
    private fun createNotificationChannel(context: Context) {
        val channelId = "com.regalhotel.club"
        val channelName = "ForegroundService"
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(channelId, channelName, importance)

        val notificationManager =
            context.getSystemService(NotificationManager::class.java) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Initialize MobileKeys API, if it is not initialized yet
     */
    private fun initializeMobileKeysApi(): MobileKeysApi {
        // Reads the process-wide SDK instance. The isInitialized check keeps a repeated
        // initializedMobileKey call from configuring it a second time.
        val mobileKeysApi = MobileKeysApi.getInstance()

        if (!mobileKeysApi.isInitialized) {
            val openingTrigger = TapOpeningTrigger(context)
            val configuration = ApiConfiguration.Builder()
                .setApplicationId("YOUR_APPLICATION_ID")
                .setApplicationDescription("MobileAccessApp")
                .setNfcParameters(
                    NfcConfiguration.Builder()
                        .unsafe_setAttemptNfcWithScreenOff(false)
                        .build()
                )
                .build()

            val scanConfiguration =
                ScanConfiguration.Builder(arrayOf<OpeningTrigger>(openingTrigger), arrayOf(scanLevel))
                    .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                    .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                    .build()
            // Both branches return the same singleton, and onMethodCall stores the return value in
            // mobileKeysFactory, so the field is set even when initialization is skipped.
            mobileKeysFactory = MobileKeysApi.getInstance()
            mobileKeysFactory.initialize(context, configuration, scanConfiguration)
            return mobileKeysApi
        } else {
            return mobileKeysApi
        }
    }

    /**
     * Call to setup endpoint
     * Required: InvitationCode
     * If setting up the endpoint fails on the first attempt,
     * it will try to setup the endpoint a second time
     */
    private fun runEndpointSetup(attempt: Int, invitationCode: String, result: MethodChannel.Result) {
        // Replies on result exactly once per chain. For example, if attempt 0 fails,
        // runEndpointSetup(1, ...) starts a second try with the same result. If that also fails,
        // attempt is 1, which is greater than 0, so Dart receives {"success": false}. Success on
        // either try replies {"success": true}.
        val mobileKeysCallback = object : MobileKeysCallback {
            // inform success
            override fun handleMobileKeysTransactionCompleted() {
                println("handleMobileKeysTransactionCompleted")
                result.success("{\"success\": true}")
            }

            // inform failure
            override fun handleMobileKeysTransactionFailed(exception: MobileKeysException?) {
                println("handleMobileKeysTransactionFailed")
                if (attempt > 0) {
                    result.success("{\"success\": false}")
                } else {
                    runEndpointSetup(1, invitationCode, result)
                }

            }
        }

        val mobileKeysApi = MobileKeysApi.getInstance()
        val mobileKeys = mobileKeysApi.mobileKeys
        // The request reports back only through the callback, so this method itself returns
        // without replying.
        mobileKeys.endpointSetup(mobileKeysCallback, invitationCode)
    }

    /**
     * Turn on Bluetooth scanning
     */
    private fun startScanning() {
        // The status message is sent before any SDK call below.
        channel.invokeMethod("mobileKeyStatusMessage", "Start-Scanning")

        val mobileKeysApi = MobileKeysApi.getInstance()
        val readerConnectionController = mobileKeysApi.readerConnectionController
        // HCE is enabled alongside Bluetooth scanning so the key can also be presented over NFC.
        // stopScanning disables both again.
        readerConnectionController.enableHce();
        // Foreground scanning needs a notification, and createNotification builds a new one on
        // each call.
        readerConnectionController.startForegroundScanning(
            createNotification(
                context
            )
        )
    }

    /**
     * Call to stop/pause Bluetooth scanning
     */
    private fun stopScanning() {
        val mobileKeysApi = MobileKeysApi.getInstance()
        val readerConnectionController = mobileKeysApi.readerConnectionController
        readerConnectionController.disableHce();
        readerConnectionController.stopScanning()
    }


    @Throws(MobileKeysException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatches on the method name. Any name not matched falls through to notImplemented.
        if (call.method == "initializedMobileKey") {
            // Replies success straight away, because initialize here takes no callback.
            mobileKeysFactory = initializeMobileKeysApi();
            result.success("{\"success\": true}")
        } else if (call.method == "terminateEndpoint") {

            val mobileKeysApi = MobileKeysApi.getInstance()
            val mobileKeys = mobileKeysApi.mobileKeys

            // The outcome of unregistering arrives later as a mobileKeyStatusMessage, because
            // result is already answered right after the request below.
            val mobileKeysCallback = object : MobileKeysCallback {
                override fun handleMobileKeysTransactionCompleted() {
                    channel.invokeMethod("mobileKeyStatusMessage", "TerminateEndpoint-Completed")
                }

                override fun handleMobileKeysTransactionFailed(e: MobileKeysException) {
                    channel.invokeMethod("mobileKeyStatusMessage", "TerminateEndpoint-Failed")
                }
            }

            mobileKeys.unregisterEndpoint(mobileKeysCallback)
            result.success("call from Kotlin mobile key terminateEndpoint")
        } else if (call.method == "setupEndpoint") {
            // A missing invitationCode argument makes !! throw a NullPointerException instead of
            // replying.
            val invitationCode: String = call.argument<String>("invitationCode")!!
            // Starts at attempt 0, so one failure triggers exactly one retry.
            runEndpointSetup(0, invitationCode, result)
        } else if (call.method == "isKeyExist") {
            // Replies true when the SDK lists at least one key, and false for an empty list.
            val keyExists = mobileKeysFactory.mobileKeys.listMobileKeys().isNotEmpty()
            result.success(keyExists)
        } else if (call.method == "updateEndpoint") {

            val mobileKeysApi = MobileKeysApi.getInstance()
            val mobileKeys = mobileKeysApi.mobileKeys

            // Both outcomes reply through success with a JSON flag, so Dart reads the string
            // rather than catching a platform error.
            val mobileKeysCallback = object : MobileKeysCallback {
                override fun handleMobileKeysTransactionCompleted() {
                    result.success("{\"success\": true}")
                }

                override fun handleMobileKeysTransactionFailed(exception: MobileKeysException?) {
                    result.success("{\"success\": false}")
                }
            }

            mobileKeys.endpointUpdate(mobileKeysCallback)

        } else if (call.method == "downloadKey") {

            val mobileKeysApi = MobileKeysApi.getInstance()
            val mobileKeys = mobileKeysApi.mobileKeys

            // Issues the same endpointUpdate request, with the same replies, as updateEndpoint.
            val mobileKeysCallback = object : MobileKeysCallback {
                override fun handleMobileKeysTransactionCompleted() {
                    result.success("{\"success\": true}")
                }

                override fun handleMobileKeysTransactionFailed(exception: MobileKeysException?) {
                    result.success("{\"success\": false}")
                }
            }

            mobileKeys.endpointUpdate(mobileKeysCallback)

        } else if (call.method == "openLock") {
            // Replies success once scanning has been started. Whether a lock actually opens is not
            // reported here.
            startScanning()
            result.success("{\"success\": true}")
        } else if (call.method == "stopScanning") {
            stopScanning()
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side. The application context is
        // kept, so SDK and notification calls do not depend on an attached activity.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mobile_key_flutter")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding = null
    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops further Dart calls from reaching this instance.
        channel.setMethodCallHandler(null)
    }

    fun createNotificationBuilder(context: Context?, channelId: String?): NotificationCompat.Builder {
        // Each !! throws a NullPointerException if its argument is null.
        return NotificationCompat.Builder(context!!, channelId!!)
    }

    fun createNotification(context: Context): Notification {

        // Creates the notification channel, only if SDK_INT >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        }

        // This id must match the id registered in createNotificationChannel, or on API 26 and
        // later the notification is posted to a channel that was never created.
        val channel_id = "com.regalhotel.club"
        val notificationTitle = "Mobile Access is running"
        // setOngoing keeps the notification from being swiped away while scanning, and
        // VISIBILITY_SECRET hides it from the lock screen.
        val builder = createNotificationBuilder(context, channel_id)
            .setContentTitle(notificationTitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationTitle))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        return builder.build()
    }


}
