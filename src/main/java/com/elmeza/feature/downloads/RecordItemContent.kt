/*
 * Renders one download-history row from the record at an index and picks its click action from the
 * shared selecting flag: either toggle the record in the selected set, or copy its URL and store
 * it as copied. The three states are shared across rows, so only rows whose URL equals the last
 * copied one show the hint.
 */
package com.elmeza.feature.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.elmeza.core.storage.DownloadRecord

/**
 * Item body of the download history list. Clicking a row toggles its
 * selection while in selection mode, otherwise copies the record's URL to
 * the clipboard and marks it as copied.
 */
internal class RecordItemContent(
    private val items: List<Any?>,
    private val clipboard: ClipboardManager,
    private val selected: MutableState<Set<DownloadRecord>>,
    private val copied: MutableState<String?>,
    private val selecting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a DownloadRecord.
        val record = items[index] as DownloadRecord
        val isSelected = record in selected.value
        val isCopied = copied.value == record.url
        // The lambda captures isSelected to choose between add and remove, so it is rebuilt when
        // that changes. selecting is read at click time, so it needs no key.
        val onClick: () -> Unit = remember(isSelected, record, clipboard) {
            {
                if (selecting.value) {
                    selected.value = if (isSelected) selected.value - record else selected.value + record
                } else {
                    clipboard.setText(AnnotatedString(record.url))
                    copied.value = record.url
                }
            }
        }
        RecordRow(
            record = record,
            copiedHint = isCopied,
            selecting = selecting.value,
            checked = isSelected,
            onClick = onClick,
        )
    }
}
