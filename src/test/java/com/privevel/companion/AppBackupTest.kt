/*
 * Checks under Robolectric that the app restores settings from the root-side backup on first
 * start, writes the backup back, and rewrites it after a later change.
 */
package com.privevel.companion

import androidx.test.core.app.ApplicationProvider
import com.privevel.companion.RootFixture.read
import com.privevel.companion.RootFixture.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: App.onCreate, as root, restores a fresh install from the root-side backup and keeps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppBackupTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backupFromEarlierInstall() {
            RootFixture.reset()
            // The backup holds the two entries the restore must bring back.
            RootFixture.sh("mkdir -p /data/adb/privevel; printf 'b:counter_show=false\\ni:app_theme=2\\n' > ${RootConfig.SETTINGS_BAK}")
        }
    }

    @Test
    fun freshInstallRestoresThenEveryChangeRewritesTheBackup() {
        val app = ApplicationProvider.getApplicationContext<App>()
        waitFor("restore") { !Settings.counterShow(app) && Settings.theme(app) == Settings.THEME_DARK }
        // The first backup written after the restore holds exactly the restored entries.
        waitFor("backup") { read(RootConfig.SETTINGS_BAK) == "b:counter_show=false\ni:app_theme=2\n" }

        Thread.sleep(500) // App registers its change listener just after that first backup
        Settings.setCounterSize(app, Settings.SIZE_MINIMAL)
        waitFor("rewrite") { read(RootConfig.SETTINGS_BAK)?.contains("i:counter_size=1") == true }
        // The whole file must equal the snapshot lines joined by newlines, with a trailing
        // newline.
        assertEquals(Settings.snapshot(app).joinToString("\n") + "\n", read(RootConfig.SETTINGS_BAK))
    }
}
