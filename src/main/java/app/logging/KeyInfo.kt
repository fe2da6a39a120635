/*
 * Contract for a key set's source and its attribute maps; Source has only SOURCE, so getSource can
 * return nothing else.
 */
package app.logging

/** Information about a set of keys: where it comes from and its attributes. */
interface KeyInfo {
    enum class Source { SOURCE }

    fun getSource(): Source
    fun getNumericAttributes(): Map<String, Number>
    fun getAttributes(): Map<String, Any>
}
