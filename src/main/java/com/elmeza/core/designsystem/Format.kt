package com.elmeza.core.designsystem

import java.util.Locale

/**
 * Formats a byte/second figure as a short speed line, e.g. "2.4 MB/s". Returns an empty string
 * for zero or negative values.
 */
fun speedLabel(bytesPerSecond: Long): String {
  if (bytesPerSecond <= 0L) return ""
  // Divides by 1,048,576, so 2,516,582 bytes per second gives "2.4 MB/s".
  val megabytesPerSecond = bytesPerSecond / 1_048_576.0
  // Locale.US keeps a dot as the decimal separator.
  return String.format(Locale.US, "%.1f MB/s", megabytesPerSecond)
}
