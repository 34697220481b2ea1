package com.privevel.companion

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privevel.companion.model.AppInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the UI state for the app picker: the full installed-app list, the
 * currently-enabled set (from the confined config), the search query, and the
 * "show system apps" filter — plus the loading flag.
 *
 * Persistence goes through [RootConfig] on the IO dispatcher; when root is
 * unavailable the list is still browsable but toggles report a soft error
 * (nothing is written) instead of silently failing.
 */
class AppListViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val loading: Boolean = true,
        /** False when root couldn't be acquired — toggles can't be persisted. */
        val hasRoot: Boolean = false,
        val apps: List<AppInfo> = emptyList(),   // sorted: enabled first, then games, then label
        val query: String = "",
        val showSystem: Boolean = false,
        /** One-shot user-facing message (e.g. save failure / "restart app"). */
        val message: String? = null,
        /** Installed module version, or null when unknown. */
        val moduleVersion: String? = null,
        val zygiskActive: Boolean = true,
    )

    private val toggleDispatcher = Dispatchers.IO.limitedParallelism(1)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // Loading is raised before the root queries and app enumeration run.
            _state.update { it.copy(loading = true) }
            val root = RootConfig.hasRoot()
            val enabled = if (root) RootConfig.readEnabled() else emptySet()
            val moduleVer = if (root) RootConfig.moduleVersion() else null
            // Without root the status can't be read, so it keeps the UiState default of true.
            val zygisk = if (root) RootConfig.zygiskActive() else true
            val apps = loadApps(enabled)
            _state.update {
                it.copy(loading = false, hasRoot = root, apps = apps,
                    message = if (root) it.message
                        else "Root not granted — selections can't be saved.",
                    moduleVersion = moduleVer, zygiskActive = zygisk)
            }
        }
    }

    fun refreshPrereqs() {
        viewModelScope.launch(Dispatchers.IO) {
            val hasRoot = RootConfig.hasRoot()
            // Reacquiring is attempted only when root is currently missing.
            val root = if (hasRoot) true else RootConfig.reacquireRoot()
            val moduleVer = if (root) RootConfig.moduleVersion() else null
            val zygisk = if (root) RootConfig.zygiskActive() else true
            _state.update {
                // Only prerequisite fields change; the app list and loading flag are left as they
                // are.
                it.copy(hasRoot = root, moduleVersion = moduleVer, zygiskActive = zygisk)
            }
        }
    }

    /**
     * Enumerates installed apps via PackageManager. Games are detected by
     * ApplicationInfo.category (API 26+) with the older FLAG_IS_GAME as a
     * fallback.
     */
    private fun loadApps(enabled: Set<String>): List<AppInfo> {
        val pm = getApplication<Application>().packageManager
        @Suppress("DEPRECATION")
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)

        // Example: enabled "Zeta" sorts before game "Alpha", which sorts before non-game "beta";
        // labels compare lowercased.
        return packages
            .map { ai ->
                AppInfo(
                    packageName = ai.packageName,
                    label = pm.getApplicationLabel(ai).toString(),
                    isGame = isGame(ai),
                    isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    enabled = ai.packageName in enabled,
                )
            }
            // Enabled apps first (so the user's selection is visible at a
            // glance), then games, then by label alphabetically.
            .sortedWith(compareByDescending<AppInfo> { it.enabled }
                .thenByDescending { it.isGame }
                .thenBy { it.label.lowercase() })
    }

    private fun isGame(ai: ApplicationInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A non-game category still falls through to the flag check, so either signal marks a
            // game.
            if (ai.category == ApplicationInfo.CATEGORY_GAME) return true
        }
        @Suppress("DEPRECATION")
        return (ai.flags and ApplicationInfo.FLAG_IS_GAME) != 0
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    fun toggleShowSystem() = _state.update { it.copy(showSystem = !it.showSystem) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    /**
     * Persist the toggled set via a root write, then reflect it in the UI.
     * The file write runs on IO; if it fails, the app list is NOT changed
     * (we show an error instead of lying about persistence). Toggles run one at a time, so each
     * rebuilds the set from the state the previous one left.
     */
    fun toggle(packageName: String, enable: Boolean) {
        viewModelScope.launch(toggleDispatcher) {
            // The whole set is rebuilt from the list in state and written in full; adding a
            // present name or removing an absent one leaves it unchanged.
            val current = _state.value.apps.filter { it.enabled }.map { it.packageName }.toMutableSet()
            if (enable) current.add(packageName) else current.remove(packageName)

            // Scratch file in the app cache, handed to the root write.
            val cacheTmp = File(getApplication<Application>().cacheDir, "packages.list")
            val ok = RootConfig.writeEnabled(current, cacheTmp)

            // Counter and fps-floor settings are written only after a successful enable; disabling
            // leaves them untouched.
            if (ok && enable) {
                val app = getApplication<Application>()
                RootConfig.writeCounterSettings(packageName,
                    Settings.counterShow(app), Settings.counterSize(app),
                    Settings.counterPos(app), Settings.counterTotalOnly(app),
                    Settings.counterExtMask(app))
                // Bake this app's effective fps floor only now that it's
                // opted-in.
                RootConfig.writeFpsFloor(packageName,
                    Settings.fpsFloorEffective(app, packageName))
            }
            _state.update { s ->
                if (ok) {
                    // Only on success is the row flipped; on failure the list stays as it was.
                    val updated = s.apps.map {
                        if (it.packageName == packageName) it.copy(enabled = enable) else it
                    }
                    s.copy(apps = updated, message = "Saved. Restart the game to apply.")
                } else {
                    s.copy(message = "Failed to write config (need root).")
                }
            }
        }
    }
}
