/*
 * Tabs of the home screen, each with its display label.
 */
package com.elmeza.feature.home

enum class HomeTab(val label: String) { RANK("今日排行"), CURATED("精选"), DISCOVER("发现") }
