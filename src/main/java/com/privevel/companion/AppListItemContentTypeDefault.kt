package com.privevel.companion

// Default content type for list items: none.
internal object AppListItemContentTypeDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
