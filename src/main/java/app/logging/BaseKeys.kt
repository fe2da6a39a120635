package app.logging

import kotlin.collections.k0_2
import s8.n_2

/**
 * Base implementation for key information.
 */
open class BaseKeys(
    private val source: KeyInfo.Source,
    vararg attributes: n_2<String, Any?>
) : KeyInfo {

    private val attributes = k0_2.o(*attributes)

    override fun getSource(): KeyInfo.Source = source
    override fun getNumericAttributes(): Map<String, Number> = k0_2.e()
    override fun getAttributes(): Map<String, Any> = attributes
}
