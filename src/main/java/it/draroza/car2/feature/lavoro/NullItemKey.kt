/*
 * Key function that ignores its item and always returns null.
 */
package it.draroza.car2.feature.lavoro

internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
