package com.elmeza.core.github

/**
 * 仓库没有发布。
 */
class NoRelease(message: String) : Exception(message)
