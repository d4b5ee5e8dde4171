package com.elmeza.core.designsystem

/**
 * Staggered fade-in delays (milliseconds) for a screen's page-entry animation.
 */
object FadeOrder {
  /**
   * Plays in 50 ms steps: TITLE, BAR, HEADING, BODY, META, LABEL.
   */
  const val BAR = 60

  const val TITLE = 0

  const val HEADING = 110

  const val LABEL = 260

  const val META = 210

  const val BODY = 160
}
