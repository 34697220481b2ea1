/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package com.privevel.companion

import com.privevel.companion.model.AppInfo

internal class AppListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AppInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
