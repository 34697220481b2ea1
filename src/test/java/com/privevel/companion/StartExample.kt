package com.privevel.companion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command, not part of the test run: starts the app (App) with the activity that
 * -Dstart names (MainActivity by default; -Dextra.KEY=VALUE adds string extras), prints the texts on
 * its screen and writes a PNG of it to target/start/NAME.png. -Drelease.dir=DIR serves the release in
 * DIR (see ReleaseServer) to the app's update check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val name = System.getProperty("start", "MainActivity")
        System.getProperty("release.dir")?.let { ReleaseServer.start(File(it)) }
        val intent = Intent(ApplicationProvider.getApplicationContext(), Class.forName("${javaClass.`package`!!.name}.$name"))
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            Thread.sleep(System.getProperty("settle", "3000").toLong()) // lets the IO work land
            compose.waitForIdle()
            val texts = SemanticsMatcher("has text") {
                SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config
            }
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val c = node.config
                println((c.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    c.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "[$it]" }).joinToString(" "))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: $out")
            }
        }
    }
}
