package com.privevel.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * First-run setup wizard. Shows the wizard screen in the app's PriveVelTheme.
 */
class SetupWizardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // On finish, mark setup complete, then close.
            PriveVelTheme {
                // The completed flag is written before finish(). apply() returns at once and saves
                // in the background.
                SetupWizardScreen(onFinish = {
                    Settings.setSetupComplete(this, true)
                    finish()
                })
            }
        }
    }
}
