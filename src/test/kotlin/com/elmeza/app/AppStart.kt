/*
 * Runs the real MainActivity under Robolectric and drives it from standard input, one command per
 * line. After every command it prints the screen's texts and anything Phone.outside reports, and
 * it can save a screen picture. The loop ends when input ends, and the activity is then closed.
 * main sets the graphics mode and runs this class through JUnitCore, exiting 0 only when the run
 * succeeds.
 */
package com.elmeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.elmeza.app.Phone.screen
import com.elmeza.app.Phone.scroll
import com.elmeza.app.Phone.tap
import com.elmeza.app.Phone.type
import com.elmeza.app.Phone.wait
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): the real MainActivity under Robolectric against the GitHub stand-in.
 * Prints what the screen shows and what changed outside it, then takes lines from standard input:
 * tap <text>, type <text>, scroll, scroll up, back, wait <seconds>, screen, restart.
 * End of input stops the app and the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        Phone.prepare()
        println("GitHub stand-in: ${Phone.standIn}")
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        // A longer first wait lets the app's start finish before the first screen is printed.
        compose.wait(3.0)
        show(scenario)
        for (line in System.`in`.bufferedReader().lineSequence()) {
            // Example: "tap Add repo" gives word "tap" and rest "Add repo"; a line with no space
            // gives an empty rest.
            val word = line.trim().substringBefore(' ')
            val rest = line.trim().substringAfter(' ', "")
            println("> ${line.trim()}")
            // A failing command is printed with "!" and the loop goes on, so one bad tap doesn't
            // end the run.
            runCatching {
                when (word) {
                    "tap" -> compose.tap(rest)
                    "type" -> compose.type(rest)
                    "scroll" -> compose.scroll(up = rest == "up")
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> compose.wait(rest.toDoubleOrNull() ?: 1.0)
                    "restart" -> {
                        // The old activity is closed before a new one is launched.
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                    }
                    "screen", "" -> {}
                    else -> println("? tap <text> | type <text> | scroll | scroll up | back | wait <seconds> | screen | restart")
                }
                // Each command gets half a second to settle before the screen is printed.
                compose.wait(0.5)
            }.onFailure { println("! ${it.message}") }
            show(scenario)
        }
        scenario.close()
    }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        var finished = false
        // onActivity fails once the activity is gone, and that also counts as finished.
        runCatching { scenario.onActivity { finished = it.isFinishing } }.onFailure { finished = true }
        if (finished) println("(the app has left the screen)") else compose.screen().forEach { println("  $it") }
        Phone.outside().forEach { println(it) }
        // The picture is only taken in NATIVE mode, which main picks on amd64 and x86_64 machines.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") runCatching {
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("(screen picture: target/screen.png)")
        }
    }

    companion object {
        /** Picks Robolectric's native graphics (for the picture) where its runtime has a library. */
        @JvmStatic
        fun main(args: Array<String>) {
            val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
            // Set before JUnitCore starts the Robolectric runner, so the run picks up this mode.
            System.setProperty("robolectric.graphicsMode", if (native) "NATIVE" else "LEGACY")
            if (!native) println("(no screen picture: Robolectric's native graphics have no library for this machine)")
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
