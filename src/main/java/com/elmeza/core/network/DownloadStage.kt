package com.elmeza.core.network

/** [Downloader] 的阶段：探测源、下载、校验。 */
enum class DownloadStage { PROBING, DOWNLOADING, VERIFYING }
