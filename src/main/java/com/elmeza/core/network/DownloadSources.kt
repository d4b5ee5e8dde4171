/*
 * Lists download sources and turns a GitHub asset URL into one address per enabled source, keeping
 * the order of ALL.
 */
package com.elmeza.core.network

/**
 * 一个下载源：[id] 存进设置里的关闭列表，[name] 显示在设置页，[prefix] 是放在 GitHub 地址前面的镜像前缀，
 * 直连为 null。
 */
data class DownloadSource(val id: String, val name: String, val prefix: String?)

/** 下载源：直连 GitHub，外加镜像前缀。 */
object DownloadSources {
    /**
     * This order is the fallback order: forAsset keeps it, so preferredLink picks the first
     * enabled source. A prefix is joined as prefix, slash, full URL, with any trailing slash on
     * the prefix trimmed first.
     */
    val ALL: List<DownloadSource> = listOf(
        DownloadSource("direct", "GitHub 直连", null),
        DownloadSource("ghfast", "ghfast.top 镜像", "https://ghfast.top"),
        DownloadSource("ghproxy", "gh-proxy.com 镜像", "https://gh-proxy.com"),
    )

    /** [MirrorTester.measure] 用的前缀；直连为 null。 */
    fun probeUrlFor(source: DownloadSource): String? = source.prefix

    /** [url] 经各个未关闭的源的下载地址，按 [ALL] 的顺序。 */
    fun forAsset(url: String, disabled: Set<String>): List<String> =
        ALL.filter { it.id !in disabled }
            .map { s -> s.prefix?.let { "${it.trimEnd('/')}/$url" } ?: url }

    /** 第一个未关闭的源给出的地址；全关时用原地址。 */
    fun preferredLink(url: String, disabled: Set<String>): String =
        forAsset(url, disabled).firstOrNull() ?: url
}
