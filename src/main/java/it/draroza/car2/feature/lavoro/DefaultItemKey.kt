package it.draroza.car2.feature.lavoro

import it.draroza.car2.core.model.Material

/**
 * Default content type for the material list items: none.
 */
internal object DefaultItemKey : (Material) -> Any? {
    /**
     * Returns null for every material, so all rows share one content type.
     */
    override fun invoke(material: Material): Any? = null
}
