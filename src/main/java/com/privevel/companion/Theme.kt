/*
 * Picks one of two fixed Material colour schemes from the stored theme preference and wraps the
 * app's content in it. The composable keeps the preference in Compose state, which a
 * shared-preferences listener refreshes. It resolves that state to a dark flag and applies it to
 * both the scheme and the status bar icons.
 */
package com.privevel.companion

import android.app.Activity
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Fixed brand palettes, so the colours don't follow the device wallpaper.
private val BrandDark = darkColorScheme(
    primary = Color(0xFF5AD1F4),
    onPrimary = Color(0xFF00363F),
    primaryContainer = Color(0xFF004E5A),
    onPrimaryContainer = Color(0xFFA8EDFF),
    secondary = Color(0xFF4FD6DD),
    onSecondary = Color(0xFF00363A),
    secondaryContainer = Color(0xFF1F4E54),
    onSecondaryContainer = Color(0xFF9CF0F7),
    tertiary = Color(0xFF9FCAFF),
    background = Color(0xFF0E252B),
    onBackground = Color(0xFFDDE4E6),
    surface = Color(0xFF0E252B),
    onSurface = Color(0xFFDDE4E6),
    surfaceVariant = Color(0xFF3F484B),
    onSurfaceVariant = Color(0xFFBEC8CB),
    outline = Color(0xFF889295)
)

/**
 * Only these roles are set, so any other role keeps lightColorScheme's default value.
 */
private val BrandLight = lightColorScheme(
    primary = Color(0xFF00687D),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFACEDFF),
    onPrimaryContainer = Color(0xFF001F27),
    secondary = Color(0xFF00696E),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFF6FF6FD),
    onSecondaryContainer = Color(0xFF002022),
    tertiary = Color(0xFF31628D),
    background = Color(0xFFF5FBFC),
    onBackground = Color(0xFF171C1E),
    surface = Color(0xFFF5FBFC),
    onSurface = Color(0xFF171C1E),
    surfaceVariant = Color(0xFFDBE4E7),
    onSurfaceVariant = Color(0xFF3F484B),
    outline = Color(0xFF6F797B)
)

/**
 * The single theme every screen shares. Follows the user's System / Light / Dark choice
 * (the "app_theme" preference), listening for live changes so flipping the picker themes the app
 * immediately, and recolours the status bar to match.
 */
@Composable
fun PriveVelTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Settings are read once when this first composes, and later values arrive only through the
    // listener below, so the listener is what keeps this state current.
    val pref = remember { mutableIntStateOf(Settings.theme(context)) }
    // Keyed on context, so a new context removes the old listener in onDispose before registering
    // a fresh one.
    DisposableEffect(context) {
        // Changes to any other key are ignored. Writing intValue recomposes every reader of pref.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == Settings.KEY_THEME) pref.intValue = Settings.theme(context)
        }
        Settings.registerListener(context, listener)
        onDispose { Settings.unregisterListener(context, listener) }
    }
    // Anything but light or dark follows the system.
    val dark = when (pref.intValue) {
        Settings.THEME_LIGHT -> false
        Settings.THEME_DARK -> true
        else -> isSystemInDarkTheme()
    }
    val view = LocalView.current
    // Layout previews run in edit mode with no real window, so the window work is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so a switch between light and dark
        // reaches the status bar on the same pass.
        SideEffect {
            // When the view's context is not itself an Activity, the cast fails and the status bar
            // is left alone.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // A light appearance draws dark icons, which gives contrast on the light background.
            // For example, dark = false sets this to true.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
        }
    }
    MaterialTheme(colorScheme = if (dark) BrandDark else BrandLight, content = content)
}
