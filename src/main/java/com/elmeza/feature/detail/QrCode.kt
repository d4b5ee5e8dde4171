/*
 * Encodes a string as a QR code off the main thread, then paints each dark module as a square cell
 * on a fixed-size canvas.
 */
package com.elmeza.feature.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.elmeza.core.designsystem.ink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QrCode(content: String, modifier: Modifier = Modifier, dimension: Dp = 148.dp) {
    // Keyed on content, so a new string restarts encoding; the value stays null until encoding
    // finishes, or if it throws, and the canvas draws nothing.
    val matrix = produceState<BitMatrix?>(null, content) {
        value = withContext(Dispatchers.Default) {
            runCatching {
                // Width and height of 0 yield the minimal matrix, one bit per module, and margin 0
                // drops the quiet zone.
                QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0,
                    mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8"))
            }.getOrNull()
        }
    }
    Canvas(modifier.size(dimension)) {
        val source = matrix.value ?: return@Canvas
        // Cell size uses width only; for example, a 148-pixel canvas and a 37-module matrix give 4
        // pixels per module.
        val cell = size.width / source.width
        for (x in 0 until source.width) for (y in 0 until source.height) {
            // The extra half pixel overlaps neighbouring cells to hide seams between them.
            if (source[x, y]) drawRect(ink, topLeft = Offset(x * cell, y * cell), size = Size(cell + .5f, cell + .5f))
        }
    }
}
