package com.privevel.companion

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

/**
 * Stand-in for the release host, for tests and start runs: serves the release in [dir] on
 * 127.0.0.1 and points UpdateChecker at it (`companion.update.url`). `/latest` is the latest-release
 * JSON: dir/release.json (tag_name, body) plus an asset for every other file in dir, each served
 * by its name.
 */
object ReleaseServer {
    fun start(dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val base = "http://127.0.0.1:${address.port}"
        createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            val body = if (name == "latest") {
                val assets = JSONArray()
                dir.listFiles()!!.filter { it.name != "release.json" }.sorted()
                    .forEach { assets.put(JSONObject().put("browser_download_url", "$base/${it.name}")) }
                JSONObject(File(dir, "release.json").readText()).put("assets", assets).toString().toByteArray()
            } else {
                File(dir, name).takeIf { it.isFile }?.readBytes()
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
        System.setProperty("companion.update.url", "$base/latest")
    }
}
