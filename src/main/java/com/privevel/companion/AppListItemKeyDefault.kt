package com.privevel.companion

// Default content type for list items: none.
internal object AppListItemKeyDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Any? = null
}
