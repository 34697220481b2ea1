/*
 * Turns an item-based key function into an index-based one by reading items[index].
 */
package com.privevel.companion

import com.privevel.companion.model.AppInfo

internal class AppListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<AppInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
