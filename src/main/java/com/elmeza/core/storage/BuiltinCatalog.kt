/*
 * Turns a pipe-delimited text block into the built-in project list, parsing it once, the first
 * time projects is read. Each trimmed line that contains a pipe is split into fields. The second
 * field chooses the kind, and an empty fifth field becomes a null homepage. Lines with too few
 * fields or an unknown kind are dropped silently rather than raising an error, and the remaining
 * lines keep their text order in the result.
 */
package com.elmeza.core.storage

import com.elmeza.core.model.Project
import com.elmeza.core.model.ProjectKind

/**
 * 内置项目目录，每行一个项目。
 * 格式：owner/repo|类型|显示名|简介|在线入口(可空)|说明
 *
 * 类型：M = 移动端，D = 桌面端，W = 网页端；其余类型或字段不足的行被跳过。
 */
object BuiltinCatalog {

    /**
     * Lazy, so RAW is parsed only on first access and later reads return the same list; Kotlin's
     * default lazy mode is synchronized, so concurrent first reads parse once.
     */
    val projects: List<Project> by lazy { parse(RAW) }

    /**
     * The blank lines that separate groups in RAW, and any line without a pipe, are removed before
     * splitting, so they never count as malformed entries.
     */
    private fun parse(raw: String): List<Project> = raw.trimIndent()
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && it.contains('|') }
        .mapNotNull { line ->
            val f = line.split('|')
            // Only the first six fields are read, so a stray pipe inside a description shifts the
            // later columns: "a|M|t|s|x||c" keeps the summary "s" and the homepage "x", and its
            // channel becomes the empty sixth field.
            if (f.size < 6) return@mapNotNull null
            // The kind code is compared after trimming and is case-sensitive, so a lowercase "m"
            // or any other letter drops the whole line.
            val kind = when (f[1].trim()) { "M" -> ProjectKind.MOBILE; "D" -> ProjectKind.DESKTOP; "W" -> ProjectKind.WEB; else -> return@mapNotNull null }
            // Every M and D line in RAW leaves this field empty and gets a null homepage, while
            // each W line carries its entry URL here.
            val homepage = f[4].trim()
            // Each field is trimmed on its own, because split keeps any spaces around the pipes.
            Project(
                repo = f[0].trim(),
                kind = kind,
                title = f[2].trim(),
                summary = f[3].trim(),
                homepage = homepage.ifEmpty { null },
                channel = f[5].trim(),
            )
        }
        .toList()

    /**
     * Three blank-line-separated groups of 20 lines each, 20 mobile, 20 web and 20 desktop, so the
     * parsed list holds 60 projects in this order.
     */
    private const val RAW = """rustdesk/rustdesk|M|RustDesk|远程桌面，可自建中继||GitHub Release
2dust/v2rayNG|M|v2rayNG|Xray 内核代理客户端||GitHub Release
MetaCubeX/ClashMetaForAndroid|M|Clash Meta|规则分流代理||GitHub Release
MatsuriDayo/NekoBoxForAndroid|M|NekoBox|sing-box 客户端||GitHub Release
hiddify/hiddify-app|M|Hiddify|多协议代理，开箱即用||GitHub Release
TeamNewPipe/NewPipe|M|NewPipe|轻量视频客户端，可后台播放||GitHub Release
JunkFood02/Seal|M|Seal|视频下载，基于 yt-dlp||GitHub Release
zhanghai/MaterialFiles|M|Material Files|Material 风格的文件管理器||GitHub Release
gedoor/legado|M|阅读|自定义书源的小说阅读器||GitHub Release
ReadYouApp/ReadYou|M|ReadYou|Material You 风格的 RSS 阅读||GitHub Release
beemdevelopment/Aegis|M|Aegis|离线两步验证器||GitHub Release
LibChecker/LibChecker|M|LibChecker|查看已装应用的库与签名||GitHub Release
libre-tube/LibreTube|M|LibreTube|去广告的 YouTube 客户端||GitHub Release
AntennaPod/AntennaPod|M|AntennaPod|播客订阅与播放||GitHub Release
RikkaApps/Shizuku|M|Shizuku|给普通应用临时提权的桥||GitHub Release
termux/termux-app|M|Termux|Android 上的终端环境||GitHub Release
Droid-ify/Droid-ify|M|Droid-ify|F-Droid 客户端||GitHub Release
NeoApplications/Neo-Store|M|Neo Store|现代化的 F-Droid 客户端||GitHub Release
Kiwix/kiwix-android|M|Kiwix|离线维基百科||GitHub Release
z-huang/InnerTune|M|InnerTune|YouTube Music 客户端||GitHub Release

excalidraw/excalidraw|W|Excalidraw|手写风格的在线白板|https://excalidraw.com|网页 · 直接打开
hoppscotch/hoppscotch|W|Hoppscotch|轻量 API 调试台|https://hoppscotch.io|网页 · 直接打开
nocodb/nocodb|W|NocoDB|把数据库变成表格|https://nocodb.com|网页 · 直接打开
outline/outline|W|Outline|团队知识库|https://www.getoutline.com|网页 · 直接打开
element-hq/element-web|W|Element|Matrix 网页客户端|https://app.element.io|网页 · 直接打开
jgraph/drawio|W|draw.io|流程图与架构图|https://app.diagrams.net|网页 · 直接打开
mattermost/mattermost|W|Mattermost|自托管团队聊天|https://mattermost.com|网页 · 直接打开
photoprism/photoprism|W|PhotoPrism|自托管相册|https://photoprism.app|网页 · 直接打开
immich-app/immich|W|Immich|自托管照片备份|https://immich.app|网页 · 直接打开
n8n-io/n8n|W|n8n|可视化工作流自动化|https://n8n.io|网页 · 直接打开
appwrite/appwrite|W|Appwrite|开源后端服务|https://appwrite.io|网页 · 直接打开
supabase/supabase|W|Supabase|Postgres 后端平台|https://supabase.com|网页 · 直接打开
grafana/grafana|W|Grafana|指标可视化面板|https://grafana.com|网页 · 直接打开
penpot/penpot|W|Penpot|开源设计协作|https://penpot.app|网页 · 直接打开
usememos/memos|W|Memos|极简碎片笔记|https://usememos.com|网页 · 直接打开
wallabag/wallabag|W|wallabag|稍后读服务|https://wallabag.org|网页 · 直接打开
miniflux/v2|W|Miniflux|极简 RSS 阅读器|https://miniflux.app|网页 · 直接打开
CorentinTh/it-tools|W|IT-Tools|开发者小工具集|https://it-tools.tech|网页 · 直接打开
tldraw/tldraw|W|tldraw|协作白板|https://tldraw.com|网页 · 直接打开
dani-garcia/vaultwarden|W|Vaultwarden|轻量 Bitwarden 服务端|https://github.com/dani-garcia/vaultwarden|网页 · 直接打开

obsidianmd/obsidian-releases|D|Obsidian|本地优先的 Markdown 笔记||GitHub Release
microsoft/PowerToys|D|PowerToys|Windows 效率工具集||GitHub Release
AppFlowy-IO/AppFlowy|D|AppFlowy|开源协作笔记||GitHub Release
logseq/logseq|D|Logseq|大纲式双链笔记||GitHub Release
localsend/localsend|D|LocalSend|局域网跨设备传文件||GitHub Release
ventoy/Ventoy|D|Ventoy|多合一启动盘制作||GitHub Release
qbittorrent/qBittorrent|D|qBittorrent|BT 下载客户端||GitHub Release
keepassxreboot/keepassxc|D|KeePassXC|本地密码管理器||GitHub Release
bitwarden/clients|D|Bitwarden|跨平台密码管理||GitHub Release
balena-io/etcher|D|balenaEtcher|镜像写入 U 盘||GitHub Release
pbatard/rufus|D|Rufus|启动盘制作||GitHub Release
ShareX/ShareX|D|ShareX|截图与录屏||GitHub Release
files-community/Files|D|Files|Windows 文件管理器||GitHub Release
microsoft/terminal|D|Windows Terminal|现代终端||GitHub Release
jgraph/drawio-desktop|D|drawio Desktop|离线流程图||GitHub Release
KRTirtho/spotube|D|Spotube|开源音乐客户端||GitHub Release
mifi/lossless-cut|D|LosslessCut|无损视频剪辑||GitHub Release
transmission/transmission|D|Transmission|轻量 BT 客户端||GitHub Release
FreeCAD/FreeCAD|D|FreeCAD|开源三维 CAD||GitHub Release
audacity/audacity|D|Audacity|音频编辑||GitHub Release"""
}
