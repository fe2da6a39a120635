// Stand-in for the project's string-hiding helpers: it decodes nothing. The providers give 0 and the
// decoder gives its string followed by each key char's code in hex, a stable token that hides no text.
package app.logging

object StringDecoder {
    fun decodeWithTwoKeys(encoded: String, first: Char, second: Char): String = encoded + hex(first, second)

    fun decodeWithThreeKeys(encoded: String, first: Char, second: Char, third: Char): String =
        encoded + hex(first, second, third)

    private fun hex(vararg keys: Char) = keys.joinToString("") { Integer.toHexString(it.code) }
}

object KeyProvider {
    fun getKey(): Int = 0
}

object MaskProvider {
    fun getMask(): Int = 0
}

object SeedProvider {
    fun getSeed(): Int = 0
}

object SaltProvider {
    fun getSalt(): Int = 0
}
