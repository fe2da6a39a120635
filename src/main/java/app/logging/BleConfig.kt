/*
 * Supplies fixed BLE settings for the mobile keys API, and only the protocol id list comes from
 * the caller. Several string settings are assembled by StringDecoder on each call from provider
 * values xored with constants, so they depend on those providers. createSession fills a new
 * session config from this object's own getters, so changing a getter also changes every later
 * session.
 */
package app.logging

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/**
 * BLE configuration settings for interaction.
 */
class BleConfig(
    private val protocolIds: List<Int>
) : BleSettings, BleExtraSettings {

    override fun getConnectionTimeout(): Int = 2000
    override fun getDisconnectionTimeout(): Int = 5000
    override fun getApduFragmentTimeout(): Int = 100
    override fun getApduTimeout(): Int = 500
    override fun shouldNegotiateMtu(): Boolean = true
    override fun getEotPayload(): ByteArray = byteArrayOf()
    override fun getConnectionPriority(): Int = 0
    override fun autoConnect(): Boolean = false
    override fun physicalFlags(): Int = 0
    override fun transportFlags(): Int = 0

    override fun isExtendedAdvertising(): Boolean = true
    override fun getProtocolIds(): List<Int> = protocolIds
    /**
     * The result is not cached: every call re-reads the three providers, so the name follows their
     * current values.
     */
    override fun getLocalName(): String = StringDecoder.decodeWithThreeKeys("", (KeyProvider.getKey() xor 0xE746D228.toInt()).toChar(),
        (MaskProvider.getMask() xor 0x7F185E45).toChar(),
        (SeedProvider.getSeed() xor 0x9C699732.toInt()).toChar())
    override fun getRssiFar(): Int = -75
    override fun getRssiNear(): Int = -65
    override fun getAttemptCount(): Int = 2
    override fun getOpeningTypes(): Set<OpeningType> = setOf(OpeningType.PROXIMITY)
    override fun getTimeoutMillis(): Long = 1000L
    override fun getServiceName(): String = StringDecoder.decodeWithTwoKeys("", (SaltProvider.getSalt() xor 0x756B0).toChar(),
        (KeyProvider.getKey() xor 0xE746D24C.toInt()).toChar())
    override fun getCharacteristicName(): String = StringDecoder.decodeWithTwoKeys("", (MaskProvider.getMask() xor 0x7F185E52).toChar(),
        (KeyProvider.getKey() xor 0xE746D24C.toInt()).toChar())
    override fun getWriteType(): Int = 0
    override fun getTxPowerLevel(): Int = -39
    override fun getPinCode(): String? = null
    override fun getDisplayName(): String? = null
    override fun getSecurityLevel(): Int = 0
    override fun getMtuSize(): Int = -65
    override fun isEncrypted(): Boolean = true
    override fun getCodecId(): Int = 302
    override fun isSecureConnection(): Boolean = false
    override fun getAddressFilter(): String? = null
    override fun isLegacyMode(): Boolean = false
    override fun isCompressionEnabled(): Boolean = false
    override fun getRetryLimit(): Int = 2

    /**
     * Each call returns a separate session with a fresh random UUID, and an empty string and 0 as
     * its last two arguments.
     */
    fun createSession(): BleSession {
        // The config arguments, in order, are a leading byte of 1, tx power, near RSSI, MTU size,
        // far RSSI, three false flags, two nulls and then the opening types.
        return BleSession(
            UUID.randomUUID(),
            BleSessionConfig(
                1.toByte(),
                getTxPowerLevel(),
                getRssiNear(),
                getMtuSize(),
                getRssiFar(),
                false,
                false,
                false,
                null,
                null,
                getOpeningTypes()
            ),
            "",
            0
        )
    }
}
