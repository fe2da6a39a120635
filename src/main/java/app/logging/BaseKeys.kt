/*
 * Holds a fixed key source and a read-only map of the constructor pairs, where a repeated key
 * keeps its last value.
 */
package app.logging

/**
 * Base implementation for key information.
 */
open class BaseKeys(
    private val source: KeyInfo.Source,
    vararg attributes: Pair<String, Any>
) : KeyInfo {

    private val attributes = mapOf(*attributes)

    override fun getSource(): KeyInfo.Source = source
    override fun getNumericAttributes(): Map<String, Number> = emptyMap()
    override fun getAttributes(): Map<String, Any> = attributes
}
