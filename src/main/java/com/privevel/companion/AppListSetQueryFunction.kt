/*
 * Exposes AppListViewModel.setQuery as a reusable (String) -> Unit callback object.
 */
package com.privevel.companion

internal class AppListSetQueryFunction(
    private val viewModel: AppListViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
