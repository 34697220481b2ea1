package com.privevel.companion

import androidx.activity.ComponentActivity

class AppSettingsActivity : ComponentActivity()
