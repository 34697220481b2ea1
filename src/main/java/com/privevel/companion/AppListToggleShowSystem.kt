/*
 * Exposes AppListViewModel.toggleShowSystem as a reusable no-argument callback object.
 */
package com.privevel.companion

internal class AppListToggleShowSystem(
    private val viewModel: AppListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleShowSystem()
    }
}
