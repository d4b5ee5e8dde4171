/*
 * Wires the app's storage, networking, GitHub and install parts together by hand, most of them
 * built on first access from the application context or one shared HTTP engine. Settings are read
 * through lambdas at call time, so the GitHub config and disabled sources follow the current
 * settings rather than values captured at construction. The installer fetches asset digests
 * through the GitHub client and reports downloads and installs to the history and registry.
 */
package com.elmeza.app

import android.content.Context
import com.elmeza.core.github.GitHub
import com.elmeza.core.github.GitHubClient
import com.elmeza.core.github.GitHubConfig
import com.elmeza.core.install.InstallManager
import com.elmeza.core.model.RepoRef
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.network.Downloader
import com.elmeza.core.network.Http
import com.elmeza.core.network.HttpEngine
import com.elmeza.core.network.MirrorTester
import com.elmeza.core.storage.BuiltinCatalog
import com.elmeza.core.storage.DownloadHistory
import com.elmeza.core.storage.DownloadRecord
import com.elmeza.core.storage.InstallRegistry
import com.elmeza.core.storage.ManualSources
import com.elmeza.core.storage.SettingsStore
import com.elmeza.core.storage.StarCache

/**
 * Manual dependency container (no DI framework). Each dependency is created
 * lazily on first use.
 */
class AppGraph(context: Context) {
    /**
     * Keeping the application context rather than the given one avoids holding an Activity alive
     * for the graph's lifetime.
     */
    private val appContext = context.applicationContext

    /**
     * A single engine is shared by http, mirrorTester and downloader.
     */
    private val engine by lazy { HttpEngine() }

    // —— Persistence ——
    val settings by lazy { SettingsStore(appContext) }
    val manualSources by lazy { ManualSources(appContext) }
    val starCache by lazy { StarCache(appContext) }
    val downloadHistory by lazy { DownloadHistory(appContext) }
    val registry by lazy { InstallRegistry(appContext) }

    // —— Networking ——
    val http by lazy { Http(engine) }
    val mirrorTester by lazy { MirrorTester(engine) }
    val downloader by lazy { Downloader(engine) }

    // —— GitHub ——
    val github: GitHub by lazy { GitHubClient(http) { GitHubConfig(settings.current.apiPrefix, settings.current.token, null) } }

    // —— Installation ——
    val installer by lazy {
        // The digest lambda yields null without calling GitHub when repoFull does not parse or the
        // tag is blank, for example tag "".
        InstallManager(
            context = appContext,
            downloader = downloader,
            disabledSources = { settings.current.disabledSources },
            digest = { repoFull, tag, assetName ->
                RepoRef.parse(repoFull)?.let { ref ->
                    tag.takeIf { it.isNotBlank() }?.let { github.assetDigest(ref, it, assetName) }
                }
            },
            onDownloaded = { repoFull, assetName, url, path, size ->
                downloadHistory.record(DownloadRecord(repoFull, assetName, url, path, System.currentTimeMillis(), size))
            },
            onInstalled = { registry.record(it) },
        )
    }

    /**
     * Unlike the lazy members, this is read as soon as the graph is constructed.
     */
    val builtin = BuiltinCatalog.projects

    /** Picks the preferred download link for a URL, skipping disabled sources. */
    fun downloadUrl(original: String): String =
        DownloadSources.preferredLink(original, settings.current.disabledSources)
}
