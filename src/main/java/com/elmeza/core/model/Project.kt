/*
 * Serializable project description, plus helpers that classify a release by its assets and give
 * each kind a display label.
 */
package com.elmeza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val repo: String,
    val kind: ProjectKind,
    val title: String,
    val summary: String = "",
    val homepage: String? = null,
    val language: String? = null,
    val channel: String = "",
)

/**
 * 根据一个 [Release] 的安装包资源（[Release.assets]）推断项目类型，**永不抛错**：
 *
 * - 存在 APK → [ProjectKind.MOBILE]（手机）
 * - 否则存在 Windows/macOS/Linux 安装包 → [ProjectKind.DESKTOP]（电脑）
 * - 否则 → [ProjectKind.WEB]
 */
fun Release.inferredKind(): ProjectKind = when {
    /**
     * APK is checked first, so a release with both an APK and a Windows installer counts as
     * MOBILE.
     */
    assets.any { it.kind == ArtifactKind.APK } -> ProjectKind.MOBILE
    assets.any {
        it.kind == ArtifactKind.WINDOWS ||
            it.kind == ArtifactKind.MACOS ||
            it.kind == ArtifactKind.LINUX
    } -> ProjectKind.DESKTOP
    else -> ProjectKind.WEB
}

/** 类型的中文展示名。 */
val ProjectKind.label: String
    get() = when (this) {
        // The when covers every kind with no else branch, so adding an enum value requires a label
        // here.
        ProjectKind.MOBILE -> "手机"
        ProjectKind.WEB -> "网页"
        ProjectKind.DESKTOP -> "电脑"
    }
