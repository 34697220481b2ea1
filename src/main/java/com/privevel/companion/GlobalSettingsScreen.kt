package com.privevel.companion

import androidx.compose.runtime.Composable

@Composable
fun GlobalSettingsScreen(onBack: () -> Unit) {
}
