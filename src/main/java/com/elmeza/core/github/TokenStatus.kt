/*
 * Outcome of checkToken, where UNKNOWN keeps the HTTP code, or -1 when the request threw.
 */
package com.elmeza.core.github

/** 令牌检查结果：未设置、有效、无效，或带返回码的未知状态。 */
sealed interface TokenStatus {
    data object EMPTY : TokenStatus
    data object VALID : TokenStatus
    data object INVALID : TokenStatus
    data class UNKNOWN(val code: Int) : TokenStatus
}
