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

/**
 * Formats a byte count as a short size, e.g. "2.5 MB" or "500 KB". Returns an empty string for zero
 * or negative values.
 */
fun sizeLabel(bytes: Long): String {
  if (bytes <= 0L) return ""
  val kb = bytes / 1024.0
  val mb = kb / 1024.0
  // Sizes from 1,048,576 bytes up show as MB, e.g. 2,621,440 → "2.5 MB"; smaller ones as whole
  // KB, e.g. 512,000 → "500 KB". The decimal separator follows the default locale.
  return if (mb >= 1) "%.1f MB".format(mb) else "%.0f KB".format(kb)
}
