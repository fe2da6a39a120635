package app.logging

/**
 * Key info that carries the given list of keys as a single attribute.
 */
class Keys(
    keys: List<String>
) : BaseKeys(KeyInfo.Source.SOURCE, Pair(StringDecoder.decodeWithTwoKeys("", (SeedProvider.getSeed() xor 0x9C6997FC.toInt()).toChar(),
    (KeyProvider.getKey() xor 0xE746D248.toInt()).toChar()), keys)) {

    companion object {
        @JvmField
        val NAME = StringDecoder.decodeWithTwoKeys("", (MaskProvider.getMask() xor 0x7F185E38).toChar(),
            (KeyProvider.getKey() xor 0xE746D24C.toInt()).toChar())
    }
}
