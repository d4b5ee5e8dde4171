/*
 * Sets up the single activity: drawn behind both system bars, it asks for notification permission
 * when needed, then composes the root inside NextTheme with one app graph.
 */
package com.elmeza.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.elmeza.core.designsystem.NextTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with the same light, transparent style for both system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the check is skipped on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous, so the content below is set up without waiting for the
            // user's answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        // Create the app graph before the first composition.
        val graph = AppGraph(applicationContext)
        // The graph is built outside the composition, so recomposition reuses it, but each
        // onCreate call builds a new one.
        setContent {
            NextTheme {
                AppRoot(graph)
            }
        }
    }

    private companion object {
        // POST_NOTIFICATIONS request code (API 33+).
        const val REQUEST_NOTIFICATIONS = 1001
    }
}
