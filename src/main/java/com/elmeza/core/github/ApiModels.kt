/*
 * Maps GitHub repository and asset metadata to app categories, and holds the shared JSON decoder
 * that skips unknown keys. artifactKind classifies a file by its lowercased extension. inferKind
 * ranks mobile evidence above web evidence and falls back to desktop.
 */
package com.elmeza.core.github

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.ProjectKind
import kotlinx.serialization.json.Json

// Minimal GitHub REST API models (only the fields we use; ignoreUnknownKeys=true).

internal val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

private val MOBILE_LANGS = setOf("kotlin", "java", "dart", "swift", "objective-c")

private val WEB_LANGS = setOf("typescript", "javascript", "html", "vue", "svelte", "css")

private val MOBILE_TOPICS = setOf("android", "ios", "mobile", "flutter", "android-app")

internal fun artifactKind(name: String): ArtifactKind {
    val n = name.lowercase()
    return when {
        n.endsWith(".apk") -> ArtifactKind.APK
        n.endsWith(".exe") || n.endsWith(".msi") -> ArtifactKind.WINDOWS
        n.endsWith(".dmg") || n.endsWith(".pkg") -> ArtifactKind.MACOS
        n.endsWith(".appimage") || n.endsWith(".deb") || n.endsWith(".rpm") -> ArtifactKind.LINUX
        else -> ArtifactKind.OTHER
    }
}

internal fun inferKind(language: String?, topics: List<String>, homepage: String?): ProjectKind {
    val lang = (language ?: "").lowercase()
    val top = topics.map { it.lowercase() }
    return when {
        // Mobile wins ties, so a Kotlin repo with a homepage is still MOBILE.
        lang in MOBILE_LANGS || top.any { it in MOBILE_TOPICS } -> ProjectKind.MOBILE
        // Any non-null homepage makes a non-mobile project WEB, for example a C++ repo with a
        // homepage.
        lang in WEB_LANGS || homepage != null -> ProjectKind.WEB
        else -> ProjectKind.DESKTOP
    }
}
