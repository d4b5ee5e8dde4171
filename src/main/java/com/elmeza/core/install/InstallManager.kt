/*
 * Runs a concurrent download-and-install queue and publishes every job as an InstallTask in a
 * StateFlow list. enqueue creates a task and launches run on an IO supervisor scope. run downloads
 * through Downloader while the SHA-256 is fetched in parallel, then exports the file. For `.apk`
 * names it continues into a PackageInstaller session, whose result arrives through a broadcast
 * receiver registered for that session. The per-id maps (inputs, active, jobs, exportedUris,
 * cancelled) are kept in step by pause, resume, cancel and finish, and the foreground
 * TransferService is stopped once no id is active.
 */
package com.elmeza.core.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.elmeza.core.model.Asset
import com.elmeza.core.model.InstalledApp
import com.elmeza.core.model.Project
import com.elmeza.core.network.DownloadSources
import com.elmeza.core.network.DownloadStage
import com.elmeza.core.network.Downloader
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 并发下载安装队列。
 *
 * 策略：
 * - 每项任务各占一个协程并发下载，[TransferService] 前台服务保证转入后台后任务继续；
 * - 同一 repo + 文件名的进行中任务去重，避免重复下载；
 * - 下载完成后由 [DownloadExporter] 导出到公共下载目录，导出成功则删私有副本；
 * - `.apk` 另交给 PackageInstaller 安装；
 * - 落盘结果经 [onDownloaded] 回调记入下载历史。
 */
class InstallManager(
    context: Context,
    private val downloader: Downloader,
    /** 按设置关闭的下载源。 */
    private val disabledSources: () -> Set<String>,
    /** 取资产的 SHA-256；供下载校验用。 */
    internal val digest: suspend (repo: String, tag: String, assetName: String) -> String?,
    /** 每项真正落到存储后回调，供“下载历史”记录（含导出路径）。 */
    private val onDownloaded: (
        repo: String,
        assetName: String,
        url: String,
        path: String?,
        size: Long,
    ) -> Unit = { _, _, _, _, _ -> },
    /** 安装成功后回调，供“已装应用”记录。*/
    private val onInstalled: (InstalledApp) -> Unit = {},
) {
    private val notifier = InstallNotifier(context)

    private val appContext = context.applicationContext

    init {
        // 启动时清理 cacheDir/apk 中修改时间超过 1 小时的遗留文件。
        runCatching {
            // Failures while listing or deleting are swallowed by runCatching, so construction
            // never throws here; the cutoff is now minus 3,600,000 ms.
            val dir = File(appContext.cacheDir, "apk")
            val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
            dir.listFiles()?.forEach { f ->
                if (f.isFile && f.lastModified() < cutoff) f.delete()
            }
        }
    }

    // SupervisorJob keeps one failing task from cancelling the other tasks' coroutines.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 入队自增 id。*/
    private val nextId = AtomicLong(1)
    /** 当前所有任务（running/paused/done/failed）。UI 观察显示，[dismiss] 可清理卡片。*/
    private val _tasks = MutableStateFlow<List<InstallTask>>(emptyList())
    // Holds what run needs for each id, so resume can relaunch it and cancel can locate the cache
    // file; finish, cancel and the user-cancel path remove the entry.
    private val inputs = ConcurrentHashMap<Long, Input>()
    /** 已导出到公共 Download 目录的副本 URI；取消时据此删除。*/
    private val exportedUris = ConcurrentHashMap<Long, Uri>()
    // Ids counted as live for the foreground service; whichever call empties it also stops
    // TransferService.
    private val active = ConcurrentHashMap.newKeySet<Long>()
    // Lets pause and cancel reach the coroutine of each id.
    private val jobs = ConcurrentHashMap<Long, Job>()
    /** 由 [cancel] 加入的 id；协程的 CancellationException 据此区分“用户主动取消”与其他取消。*/
    private val cancelled: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    val tasks: StateFlow<List<InstallTask>> = _tasks.asStateFlow()

    /** 入队一个资产并开始下载安装。返回任务 id。*/
    fun enqueue(project: Project, asset: Asset, tag: String = ""): Long {
        // APK 资产：没有「安装未知应用」授权时先拉起授权页。
        if (asset.name.endsWith(".apk", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pm = appContext.packageManager
            // This only opens the settings page; enqueueing continues either way, and install()
            // checks the permission again, returning Blocked if it is still missing.
            if (!pm.canRequestPackageInstalls()) openInstallPermissionSettings()
        }
        // 已有进行中 / 等待中的相同 (repo, asset) → 直接复用其 id；UI 重复点“安装”不会拉多份。
        val dup = _tasks.value.firstOrNull {
            // Only non-terminal states count, so a DONE or FAILED card for the same asset does not
            // stop a new enqueue.
            it.repo == project.repo && it.assetName == asset.name &&
                it.state in setOf(
                    TaskState.PROBING, TaskState.DOWNLOADING, TaskState.VERIFYING,
                    TaskState.PAUSED, TaskState.INSTALLING, TaskState.AWAITING_USER,
                )
        }
        if (dup != null) return dup.id
        val id = nextId.getAndIncrement()
        // The new task is prepended, so the list stays newest first.
        _tasks.update { listOf(InstallTask(
            id, project.repo, project.title, asset.name, tag, TaskState.PROBING,
        )) + it }
        inputs[id] = Input(project.repo, tag, asset)
        active += id
        TransferService.ensureRunning(appContext)
        // The job is stored after launch; pause and cancel look it up here to cancel it.
        jobs[id] = scope.launch { run(id, project.repo, tag, asset) }
        return id
    }

    /** 暂停任务：仅下载阶段可暂停；安装阶段已交给系统。*/
    fun pause(id: Long) {
        val cur = _tasks.value.firstOrNull { it.id == id }?.state ?: return
        // VERIFYING and every later state cannot be paused; for those the call does nothing.
        if (cur == TaskState.DOWNLOADING || cur == TaskState.PROBING) {
            // 标 PAUSED 让 UI 立刻反映，再取消正在跑的 run() 协程。
            patch(id) { it.copy(state = TaskState.PAUSED) }
            active -= id
            if (active.isEmpty()) TransferService.stop(appContext)
            // run then gets a CancellationException with no entry in cancelled, so it rethrows;
            // the inputs entry and cache file stay for resume. If the download finished first,
            // run's PAUSED check stops it before export.
            jobs.remove(id)?.cancel()
        }
    }

    /** 恢复已暂停任务。*/
    fun resume(id: Long) {
        // finish and cancel drop the inputs entry, so completed or cancelled ids cannot be
        // resumed.
        val cached = inputs[id] ?: return
        val cur = _tasks.value.firstOrNull { it.id == id }?.state ?: return
        if (cur != TaskState.PAUSED) return
        // DOWNLOADING is only provisional; run's onStage reports overwrite it as soon as the
        // downloader reports again.
        patch(id) { it.copy(state = TaskState.DOWNLOADING) }
        active += id
        TransferService.ensureRunning(appContext)
        jobs[id] = scope.launch { run(id, cached.repo, cached.tag, cached.asset) }
    }

    /** 取消任务并释放缓存安装包；UI 上立刻清掉卡片（活任务先 cancel 协程再清）。*/
    fun cancel(id: Long) {
        // 标记主动取消——run() 据此吞掉随后抛出的 CancellationException 并清理缓存。
        cancelled += id
        // The id must be in cancelled before the job is cancelled, so that run's catch treats the
        // exception as a user cancel.
        jobs.remove(id)?.cancel()
        active -= id
        if (active.isEmpty()) TransferService.stop(appContext)
        // If run's handler later tries the same cleanup, inputs.remove returns null and nothing
        // more happens.
        inputs.remove(id)?.let { fileFor(id, it.asset).delete() }
        // 已导出到公共下载目录的副本在取消时一并删除。
        exportedUris.remove(id)?.let { DownloadExporter.deleteExported(appContext, it) }
        // Once the card is gone, later patch calls for this id match nothing.
        dismiss(id)
    }

    /** 把任务从列表里抹掉（用户点 ✕；通常是完成 / 失败的卡片）。*/
    fun dismiss(id: Long) {
        // A running job is not stopped here; after its download it finds no task and returns
        // before export.
        _tasks.update { it.filterNot { t -> t.id == id } }
    }

    // region —— 内部

    private data class Input(val repo: String, val tag: String, val asset: Asset)

    private fun fileFor(id: Long, asset: Asset): File {
        /**
         * For id 7 and asset "app.apk" this gives cacheDir/apk/nextdays-7-app.apk, the folder the
         * init block prunes.
         */
        return File(appContext.cacheDir, "apk/nextdays-$id-${asset.name}")
    }

    private fun patch(id: Long, block: (InstallTask) -> InstallTask) {
        // An id no longer in the list leaves the list unchanged.
        _tasks.update { list -> list.map { if (it.id == id) block(it) else it } }
    }

    // Moves a task through PROBING, DOWNLOADING and VERIFYING (reported by Downloader), then
    // INSTALLING for APKs. It ends in DONE, FAILED or AWAITING_USER, or returns early when the
    // task is paused or removed.
    private suspend fun run(id: Long, repo: String, tag: String, asset: Asset) {
        try {
            val target = fileFor(id, asset)
            // 下载速度采样器。
            val speedMeter = SpeedMeter()

            // 下载源：排除设置中关闭的源。
            val sources = DownloadSources.forAsset(asset.url, disabledSources())
            // 摘要：资产自带 SHA-256 则直接用，否则调用 digest；与下载并行，校验时才 await。
            val pendingDigest = scope.async { asset.sha256 ?: digest(repo, tag, asset.name) }
            var expected: String? = null

            // 下载 + 校验。
            try {
                // The digest is awaited only when Downloader calls expectedSha256, so its fetch
                // can overlap the transfer.
                downloader.download(
                    candidates = sources,
                    target = target,
                    expectedSha256 = { pendingDigest.await().also { expected = it } },
                    onStage = { stage ->
                        patch(id) { it.copy(state = when (stage) {
                            DownloadStage.PROBING -> TaskState.PROBING
                            DownloadStage.DOWNLOADING -> TaskState.DOWNLOADING
                            DownloadStage.VERIFYING -> TaskState.VERIFYING
                        }) }
                    },
                    onVerified = { v -> patch(id) { it.copy(verified = v) } },
                    onProgress = { done, total ->
                        val p = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                        // 速度按采样窗口更新；sample 返回 null 时不刷新任务和通知。
                        val bps = speedMeter.sample(done)
                        if (bps != null) {
                            // For done 50 and total 200, p is 0.25; a total of 0 or less gives 0,
                            // and values outside 0–1 are clamped.
                            patch(id) { it.copy(progress = p, speed = bps) }
                            // "owner/app" becomes "app"; a repo with no slash is used whole.
                            notifier.progress(id, repo.substringAfter('/'), p)
                        }
                    },
                )
            } finally {
                // 异常路径也收回后台摘要协程，避免悬着无人取。
                if (!pendingDigest.isCompleted) pendingDigest.cancel()
            }

            // 任务已暂停或已被移除 → 文件留盘，不再走后续步骤。
            val currentState = _tasks.value.firstOrNull { it.id == id }?.state
            // A null state means the card was dismissed or cancelled.
            if (currentState == null || currentState == TaskState.PAUSED) return

            // 导出到公共下载目录；有 URI 时记下，取消时可删除。
            val exportedPath = DownloadExporter.export(appContext, target, asset.name).also {
                // Only exports that return a URI are recorded, so cancel can delete the public
                // copy; path may be null when nothing was exported.
                it.uri?.let { u -> exportedUris[id] = u }
            }.path

            // 非 .apk：下完即完成；已导出到公共目录则删私有缓存。
            if (!asset.name.endsWith(".apk", true)) {
                patch(id) { it.copy(
                    state = TaskState.DONE, progress = 1f,
                    message = listOfNotNull(
                        "已下载",
                        verifyText(it.verified),
                        exportedPath?.let { "在 $it" },
                    ).joinToString(" · "),
                ) }
                // The size is read before the private copy may be deleted on the next line.
                onDownloaded(repo, asset.name, asset.url, exportedPath, target.length())
                // With no export the private file is kept, since it is the only copy.
                if (exportedPath != null) target.delete()
                notifier.done(id, repo.substringAfter('/'), "已下载到 ${exportedPath ?: "下载目录"}")
                finish(id)
                return
            }

            patch(id) { it.copy(state = TaskState.INSTALLING, progress = 1f, message = verifyText(it.verified)) }
            // Suspends until the install broadcast completes or CONFIRM_TIMEOUT_MS passes.
            val result = install(id, target)
            if (result is InstallResult.Success) {
                // 安装成功：登记已装应用并记入下载历史。
                recordInstall(target, repo, tag)
                // For APKs, history is recorded only on Success. recordInstall has to read the
                // archive before the file is deleted below.
                onDownloaded(repo, asset.name, asset.url, exportedPath, target.length())
            }
            patch(id) {
                when (result) {
                    InstallResult.Success -> it.copy(
                        state = TaskState.DONE,
                        message = listOfNotNull(
                            "已安装", verifyText(it.verified), exportedPath?.let { p -> "在 $p" },
                        ).joinToString(" · "),
                    )
                    is InstallResult.Failed -> it.copy(
                        state = TaskState.FAILED,
                        message = listOfNotNull(
                            result.message, verifyText(it.verified),
                            exportedPath?.let { p -> "包在 $p" },
                        ).joinToString(" · "),
                    )
                    is InstallResult.Blocked -> it.copy(
                        state = TaskState.FAILED,
                        message = listOfNotNull(
                            result.message, verifyText(it.verified),
                            exportedPath?.let { p -> "包在 $p" },
                        ).joinToString(" · "),
                    )
                    InstallResult.NeedsUserConfirmation -> it.copy(
                        state = TaskState.AWAITING_USER, message = "等待系统确认",
                    )
                }
            }
            // 已有公共副本时删私有缓存。
            if (exportedPath != null) target.delete()
            // Every result other than Success, including awaiting confirmation, gets the "not
            // installed, package kept" text.
            notifier.done(id, repo.substringAfter('/'), when (result) {
                is InstallResult.Success -> "已安装"
                else -> "未安装，包已保存"
            })
            // finish also runs for AWAITING_USER, so the service can stop while the system dialog
            // is still open.
            finish(id)
        } catch (ce: CancellationException) {
            // 只吞掉用户经 cancel() 主动取消的情况并删掉半成品；其他取消照常向上传播。
            val wasUserCancel = cancelled.remove(id)
            // remove returns true only if cancel() added this id, which separates user cancels
            // from pause and scope cancellation.
            if (!wasUserCancel) throw ce
            // Deletes the partial download for a user cancel.
            inputs.remove(id)?.let { fileFor(id, it.asset).delete() }
        } catch (e: Exception) {
            // 校验不匹配 / 网络错误等 → 发失败通知并标 FAILED。
            notifier.done(id, repo.substringAfter('/'), "下载失败")
            // The exception's own message is shown when present, such as a checksum mismatch from
            // the downloader.
            patch(id) { it.copy(
                state = TaskState.FAILED,
                message = e.message ?: "下载失败",
            ) }
            finish(id)
        }
    }

    // null means no verification result was reported, so nothing is added to the message.
    private fun verifyText(verified: Boolean?): String? = when (verified) {
        true -> "SHA-256 已校验"
        false -> "无摘要，未校验"
        null -> null
    }

    /** 单项任务从 [active] / [jobs] 等收尾；全空则关前台服务。*/
    private fun finish(id: Long) {
        // Only forgets bookkeeping. Files on disk stay, and removing exportedUris means a later
        // cancel of a finished id no longer deletes the public copy.
        active -= id
        exportedUris.remove(id)
        if (active.isEmpty()) TransferService.stop(appContext)
        inputs.remove(id)
        jobs.remove(id)
    }

    /**
     * 跳转到本应用的「安装未知应用」授权页（Android 8.0 起）。
     */
    fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // A failure to start the settings activity is ignored.
        runCatching {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${appContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }
    }

    /** 单次 PackageInstaller 会话，返回 [InstallResult]；取消照常抛出，其余异常均落 Failed。*/
    private suspend fun install(id: Long, file: File): InstallResult {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()
        ) {
            openInstallPermissionSettings()
            // run turns Blocked into FAILED, so the user has to enqueue again after granting
            // access.
            return InstallResult.Blocked("已打开「安装未知应用」开关，允许后再点一次安装")
        }
        val pi = appContext.packageManager.packageInstaller
        val sessionId = try {
            // MODE_FULL_INSTALL installs a complete APK rather than updating one split.
            pi.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            )
        } catch (e: Exception) {
            // A session creation error becomes Failed instead of propagating to run.
            return InstallResult.Failed(e.message ?: "无法创建安装会话")
        }
        val action = "${appContext.packageName}.INSTALL_RESULT"
        // Completed only by the receiver. A pending-user-action status leaves it open, so the wait
        // goes on until a final status or the 180,000 ms timeout.
        val deferred = CompletableDeferred<InstallResult>()
        val receiver = resultReceiver(id, deferred)
        // RECEIVER_NOT_EXPORTED：安装回执广播只给本包的 PendingIntent 用。
        ContextCompat.registerReceiver(
            appContext, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            pi.openSession(sessionId).use { session ->
                FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        input.copyTo(out, bufferSize = 64 * 1024)
                        // fsync flushes the written bytes to the session before commit.
                        session.fsync(out)
                    }
                }
                // The session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the system fill in the status extras.
                val callback = PendingIntent.getBroadcast(
                    appContext, sessionId,
                    Intent(action).setPackage(appContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender
                // commit returns at once, and the outcome arrives later as a broadcast to the
                // receiver.
                session.commit(callback)
            }
            // 等待安装回执；超时视为失败。
            return withTimeoutOrNull(CONFIRM_TIMEOUT_MS) { deferred.await() }
                ?: InstallResult.Failed("等待确认超时")
        } catch (e: CancellationException) {
            // 用户取消不是安装失败，交给 run() 收尾
            throw e
        } catch (e: Exception) {
            // Abandoning releases the half-written session; an error from this cleanup is ignored.
            runCatching { pi.abandonSession(sessionId) }
            return InstallResult.Failed(e.message ?: "写入安装会话失败")
        } finally {
            // Unregistration runs on every path, including timeout and cancellation.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    private fun resultReceiver(id: Long, deferred: CompletableDeferred<InstallResult>) = object : BroadcastReceiver() {
        // A missing EXTRA_STATUS defaults to STATUS_FAILURE, so the wait still ends with Failed.
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // STATUS_PENDING_USER_ACTION 携带 EXTRA_INTENT，需由本应用拉起系统确认弹窗。
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_SUCCESS -> deferred.complete(InstallResult.Success)
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If the confirmation screen cannot be opened, the task still shows as
                        // awaiting until a final status or timeout.
                        runCatching { appContext.startActivity(confirm) }
                    }
                    // 会话继续等待用户在系统窗里的答复。
                    patch(id) { it.copy(state = TaskState.AWAITING_USER, message = "等待系统确认") }
                }
                else -> deferred.complete(InstallResult.Failed(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "安装失败（状态 $status）",
                ))
            }
        }
    }

    // Reads package name and version from the APK file itself; if that fails or returns null,
    // nothing is recorded.
    private fun recordInstall(file: File, repo: String, tag: String) {
        val pi = runCatching {
            appContext.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull() ?: return
        onInstalled(InstalledApp(
            packageName = pi.packageName,
            repo = repo,
            tag = tag,
            versionName = pi.versionName.orEmpty(),
            versionCode = PackageInfoCompat.getLongVersionCode(pi),
            installedAt = System.currentTimeMillis(),
        ))
    }

    private companion object {
        /** 等安装回执的超时阈值；超时视为安装失败。*/
        const val CONFIRM_TIMEOUT_MS = 180_000L  // 3 分钟
    }

    // endregion
}
