package com.elmeza.core.install

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset

/**
 * 从一个发布的资产里挑适合本机的 APK。
 */
object ApkPicker {
    /** 各 ABI 在文件名里的常见写法。 */
    private val ABI_NAMES = mapOf(
        "arm64-v8a" to listOf("arm64-v8a", "arm64", "aarch64", "armv8"),
        "armeabi-v7a" to listOf("armeabi-v7a", "armeabi", "armv7", "arm32"),
        "x86_64" to listOf("x86_64", "x86-64", "x64", "amd64"),
        "x86" to listOf("x86", "i686"),
    )

    /**
     * 按 [abis] 的顺序（本机首选在前）找文件名带该 ABI 的 APK；都没有时取文件名不带任何 ABI 的
     * （通用包）；只有别的 ABI 的包时返回 null。
     */
    fun pick(assets: List<Asset>, abis: List<String>): Asset? {
        val apks = assets.filter { it.kind == ArtifactKind.APK }
        for (abi in abis) {
            val names = ABI_NAMES[abi] ?: listOf(abi)
            apks.firstOrNull { apk -> names.any { apk.names(it) } }?.let { return it }
        }
        return apks.firstOrNull { apk -> ABI_NAMES.values.flatten().none { apk.names(it) } }
    }

    /** 文件名里 [abi] 作为一个独立片段出现（"x86" 不算进 "x86_64"）。 */
    private fun Asset.names(abi: String): Boolean =
        Regex("(^|[^a-z0-9])${Regex.escape(abi)}(?![a-z0-9_]|-64)").containsMatchIn(name.lowercase())
}
