/*
 * Hosts the global settings Compose screen in an edge-to-edge activity, themed with PriveVelTheme,
 * and finishes the activity when the screen signals back.
 */
package com.privevel.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class GlobalSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PriveVelTheme {
                GlobalSettingsScreen(onBack = { finish() })
            }
        }
    }
}
