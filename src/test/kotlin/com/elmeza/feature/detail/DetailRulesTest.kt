/*
 * Tests the detail screen helpers: excerpt reducing a README to prose, sourceArchives building tag
 * archive links and actionLabel choosing the install button text from the task state.
 */
package com.elmeza.feature.detail

import com.elmeza.core.install.InstallTask
import com.elmeza.core.install.TaskState
import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind
import org.junit.Assert.assertEquals
import org.junit.Test

class DetailRulesTest {
    @Test
    fun excerptKeepsOnlyTheProse() {
        val readme = """
            [![build](https://img.example/b.svg)](https://ci.example)
            ![logo](logo.png)
            <img src="x.png">
            > a quote
            [a](1) [b](2) [c](3) [d](4)

            ## **Fast** `tool`
            See the [docs](https://docs.example) <b>now</b>.
        """.trimIndent()
        // Badges, images, HTML images, quotes and a line made only of links are dropped; heading
        // marks, bold, code ticks, link syntax and inline tags are stripped to their text.
        assertEquals("Fast tool\nSee the docs now.", excerpt(readme))
        // Text longer than the limit is cut to the limit and ends with an ellipsis; text exactly
        // at the limit is kept whole.
        assertEquals("abcd…", excerpt("abcdef", limit = 4))
        assertEquals("abcd", excerpt("abcd", limit = 4))
    }

    @Test
    fun sourceArchivesFollowTheTag() {
        val project = Project("team/app", ProjectKind.WEB, "App")
        // A blank tag yields no archives.
        assertEquals(emptyList<Asset>(), sourceArchives(project, " "))
        val base = "https://github.com/team/app/archive/refs/tags/v1.2"
        // Both archives are named after the repo part after the slash and the tag, as OTHER
        // assets.
        assertEquals(
            listOf(
                Asset("app-v1.2.zip", "$base.zip", kind = ArtifactKind.OTHER),
                Asset("app-v1.2.tar.gz", "$base.tar.gz", kind = ArtifactKind.OTHER),
            ),
            sourceArchives(project, "v1.2"),
        )
    }

    @Test
    fun installLabelFollowsTheTask() {
        // Progress 0.999 must read "99%", so the percentage is truncated, not rounded.
        fun task(state: TaskState) = InstallTask(1, "team/app", "App", "app.apk", state = state, progress = 0.999f)
        // With no installer available, the label ignores the task.
        assertEquals("没有安装包", actionLabel(false, task(TaskState.DOWNLOADING)))
        assertEquals("下载 & 安装", actionLabel(true, null))
        val expected = mapOf(
            TaskState.PROBING to "测速中…",
            TaskState.DOWNLOADING to "下载中 99%",
            TaskState.VERIFYING to "校验中…",
            TaskState.PAUSED to "继续下载",
            TaskState.INSTALLING to "安装中…",
            TaskState.AWAITING_USER to "去授权安装",
            TaskState.DONE to "下载 & 安装",
            TaskState.FAILED to "下载 & 安装",
        )
        // Every state is checked; DONE and FAILED fall back to the idle label.
        TaskState.entries.forEach { assertEquals(it.name, expected[it], actionLabel(true, task(it))) }
    }
}
