package com.elmeza.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** The mono "tech" face (Orbitron) of labels, buttons and the wordmark. */
val techFont = FontFamily(
    Font(R.font.orbitron_black, FontWeight.Black),
    Font(R.font.orbitron_bold, FontWeight.Bold),
)

/** The app theme: Material 3 with the palette, ink on paper. */
@Composable
fun NextTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ink,
            onPrimary = paper,
            background = paper,
            onBackground = ink,
            surface = paper,
            onSurface = ink,
        ),
        content = content,
    )
}
