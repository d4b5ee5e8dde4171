package com.elmeza.core.navigation

/**
 * 导航抽象。
 */
interface Navigator {
    /** 是否可以后退。 */
    val canGoBack: Boolean

    /** 导航到新目的地。 */
    fun push(destination: Destination)

    /** 返回上一个目的地。 */
    fun pop()
}
