package com.ixvavo.orchestratus.ui

import android.net.Uri

/**
 * The base URL for wiki pages: the wiki host URL when one is configured, otherwise derived from
 * the bridge address's host on port 8088. Returns "" when there's no host to link to.
 */
fun wikiBase(wiki: String, bridgeAddress: String): String {
    if (wiki.isNotBlank()) return wiki.trim().trimEnd('/')
    val host = bridgeAddress.substringAfter("://", bridgeAddress)
        .substringBefore('/').substringBefore(':')
    return if (host.isEmpty()) "" else "http://$host:8088"
}

/** The path relative to the source dir (after "/source/"), or the path with leading slashes removed. */
fun sourceRelative(path: String): String {
    val clean = path.replace('\\', '/')
    val index = clean.indexOf("/source/", ignoreCase = true)
    if (index >= 0) return clean.substring(index + "/source/".length)
    return clean.trimStart('/')
}

/** Page URL under /wiki/source/, percent-encoding each segment of the relative path. */
fun wikiPageUrl(wiki: String, bridgeAddress: String, path: String): String {
    val base = wikiBase(wiki, bridgeAddress)
    val enc = sourceRelative(path).split('/').joinToString("/") { Uri.encode(it) }
    return "$base/wiki/source/${if (enc.endsWith(".html", ignoreCase = true)) enc else "$enc.html"}"
}
