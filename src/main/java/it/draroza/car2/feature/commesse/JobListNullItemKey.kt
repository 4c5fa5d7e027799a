package it.draroza.car2.feature.commesse

// Valore predefinito per gli elementi: sempre null.
object JobListNullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
