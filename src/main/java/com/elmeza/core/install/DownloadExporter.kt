/*
 * Copies a finished download into the shared Downloads collection through MediaStore and reports
 * where the public copy lives. export inserts a pending row, streams the private file into it,
 * then clears the pending flag. On any failure it removes the row with deleteExported and returns
 * an Exported with both fields null, so callers keep working from their private file.
 */
package com.elmeza.core.install

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 把下载好的文件复制到公共「下载」目录（Android 10 起经 MediaStore.Downloads）。
 */
object DownloadExporter {

    /** 导出结果：公共副本的 [uri] 与给人看的 [path]；没导出成功时都为 null。 */
    data class Exported(val uri: Uri?, val path: String?)

    fun export(context: Context, file: File, name: String): Exported {
        /**
         * Before Android 10 there is no MediaStore.Downloads, so nothing is exported.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return Exported(null, null)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mimeOf(name))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // Marked pending so other apps don't see the row until the copy is complete.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = runCatching {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return Exported(null, null)
        return try {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Clearing the pending flag publishes the finished file.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            Exported(uri, "${Environment.DIRECTORY_DOWNLOADS}/$name")
        } catch (e: Exception) {
            // 写一半的条目删掉，调用方保留私有副本。
            deleteExported(context, uri)
            Exported(null, null)
        }
    }

    fun deleteExported(context: Context, uri: Uri) {
        runCatching { context.contentResolver.delete(uri, null, null) }
    }

    private fun mimeOf(name: String): String =
        if (name.endsWith(".apk", true)) "application/vnd.android.package-archive" else "application/octet-stream"
}
