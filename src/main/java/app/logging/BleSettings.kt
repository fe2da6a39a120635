/*
 * Declares the BLE settings a configuration must supply. BleSettings covers connection timing and
 * link flags, and BleExtraSettings covers advertising, opening and security choices.
 * BleSessionConfig is a value copy of some of these settings, and BleSession pairs one with an id,
 * a name and an attempt number. LibraryTest shows BleConfig copying its tx power, near RSSI and
 * opening types into a new session's config and giving each session a fresh id.
 */
package app.logging

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/** Connection settings of a BLE interaction. */
interface BleSettings {
    fun getConnectionTimeout(): Int
    fun getDisconnectionTimeout(): Int
    fun getApduFragmentTimeout(): Int
    fun getApduTimeout(): Int
    fun shouldNegotiateMtu(): Boolean
    fun getEotPayload(): ByteArray
    fun getConnectionPriority(): Int
    fun autoConnect(): Boolean
    fun physicalFlags(): Int
    fun transportFlags(): Int
}

/** Advertising, opening and security settings of a BLE interaction. */
interface BleExtraSettings {
    fun isExtendedAdvertising(): Boolean
    fun getProtocolIds(): List<Int>
    fun getLocalName(): String
    fun getRssiFar(): Int
    fun getRssiNear(): Int
    fun getAttemptCount(): Int
    /**
     * A set, so each opening type appears at most once.
     */
    fun getOpeningTypes(): Set<OpeningType>
    fun getTimeoutMillis(): Long
    fun getServiceName(): String
    fun getCharacteristicName(): String
    fun getWriteType(): Int
    fun getTxPowerLevel(): Int
    /**
     * Nullable, and BleSessionConfig keeps pinCode and displayName nullable too.
     */
    fun getPinCode(): String?
    fun getDisplayName(): String?
    fun getSecurityLevel(): Int
    fun getMtuSize(): Int
    fun isEncrypted(): Boolean
    fun getCodecId(): Int
    fun isSecureConnection(): Boolean
    fun getAddressFilter(): String?
    fun isLegacyMode(): Boolean
    fun isCompressionEnabled(): Boolean
    fun getRetryLimit(): Int
}

/**
 * A data class, so configs with equal values are equal. protocolVersion is a Byte, while
 * getProtocolIds gives Ints.
 */
data class BleSessionConfig(
    val protocolVersion: Byte,
    val txPowerLevel: Int,
    val rssiNear: Int,
    val mtuSize: Int,
    val rssiFar: Int,
    val autoConnect: Boolean,
    val legacyMode: Boolean,
    val compressionEnabled: Boolean,
    val pinCode: String?,
    val displayName: String?,
    val openingTypes: Set<OpeningType>,
)

/**
 * Equality includes id, so two sessions made from the same config with new ids are not equal.
 */
data class BleSession(val id: UUID, val config: BleSessionConfig, val name: String, val attempt: Int)
