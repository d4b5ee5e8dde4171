package com.elmeza.core.github

/**
 * 网页不可读，或读到了但没解析出想要的内容。
 */
class HtmlMiss(message: String) : Exception(message)
