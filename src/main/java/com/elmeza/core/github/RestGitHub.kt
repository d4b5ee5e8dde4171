package com.elmeza.core.github

import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.Release

internal fun ApiRepo.toProjectOrNull(): Project? {
    // Names without an owner/repo slash yield null instead of a project.
    if ('/' !in fullName) return null
    // A blank homepage counts as absent, both for inference and in the stored field.
    val kind = inferKind(language, topics, homepage?.takeIf(String::isNotBlank))
    return Project(
        id = fullName,
        kind = kind,
        label = name.ifBlank { fullName.substringAfter('/') },
        tagline = description.orEmpty(),
        homepage = homepage?.takeIf(String::isNotBlank),
    )
}

internal fun ApiRelease.toRelease(): Release {
    val downloads = assets.map { asset ->
        // digest 形如 "sha256:<hex>"，只保留摘要部分。
        val sha256 = asset.digest?.substringAfter("sha256:")?.takeIf(String::isNotBlank)
        Asset(asset.name, asset.downloadUrl, asset.size, artifactKind(asset.name), sha256)
    }
    return Release(tagName, publishedAt, downloads)
}
