package com.elmeza.core.model

/**
 * Groups an asset by platform; Asset uses OTHER as its default.
 */
enum class ArtifactKind { APK, WINDOWS, MACOS, LINUX, OTHER }
