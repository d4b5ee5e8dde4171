/*
 * The four outcomes of an install attempt; only Failed and Blocked carry a message to show.
 */
package com.elmeza.core.install

/** 一次 PackageInstaller 安装的结果。 */
sealed interface InstallResult {
    data object Success : InstallResult
    /** 系统要用户在确认窗里点头。 */
    data object NeedsUserConfirmation : InstallResult
    data class Failed(val message: String) : InstallResult
    /** 没有「安装未知应用」授权，没去安装。 */
    data class Blocked(val message: String) : InstallResult
}
