// Stand-in for the Google Drive REST v3 API (https://www.googleapis.com), which cannot be reached
// here: the endpoints GoogleDriveBackupManager calls (multipart upload, files list with spaces /
// orderBy / fields, get with alt=media, delete, about storageQuota), served on 127.0.0.1 by the JDK's
// HTTP server. Files are kept in memory per bearer token; a request without one gets 401.
// Point the app at it with GoogleDriveBackupManager.driveHost = server.url.
package com.brisavo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DriveReplacementServer(port: Int = 0) {
    private class DriveFile(val id: String, val meta: JSONObject, val mimeType: String, val createdTime: Long, val content: ByteArray) {
        val name: String get() = meta.optString("name", "Untitled")
        val space: String get() = if (meta.optJSONArray("parents")?.toString()?.contains("\"appDataFolder\"") == true) "appDataFolder" else "drive"
    }

    private val filesByToken = HashMap<String, MutableList<DriveFile>>()
    private var lastCreated = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, error(500, e.toString())) } finally { ex.close() }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = auth.removePrefix("Bearer ").trim()
        // Any non-empty bearer token is accepted and only selects the caller's file list. Drive,
        // by contrast, answers 401 to tokens it did not issue or that have expired.
        if (!auth.startsWith("Bearer ") || token.isEmpty()) return send(ex, 401, error(401, "Request is missing required authentication credential."))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path
        synchronized(this) {
            val files = filesByToken.getOrPut(token) { mutableListOf() }
            val file = if (path.startsWith("/drive/v3/files/")) files.find { it.id == path.substringAfterLast('/') } else null
            when {
                ex.requestMethod == "POST" && path == "/upload/drive/v3/files" -> upload(ex, query, files)
                ex.requestMethod == "GET" && path == "/drive/v3/files" -> {
                    val spaces = query["spaces"].orEmpty().ifEmpty { "drive" }.split(',')
                    // Every match comes back in one response with no nextPageToken, and any q
                    // filter or pageSize is ignored. Drive pages file lists and applies q.
                    val listed = files.filter { it.space in spaces }.sortedWith(order(query["orderBy"]))
                    val fieldList = query["fields"]?.let { Regex("files\\(([^)]*)\\)").find(it)?.groupValues?.get(1)?.split(',') }
                    send(ex, 200, JSONObject().put("kind", "drive#fileList").put("files", JSONArray(listed.map { json(it, fieldList) })).toString())
                }
                path.startsWith("/drive/v3/files/") && file == null -> send(ex, 404, error(404, "File not found: ${path.substringAfterLast('/')}."))
                ex.requestMethod == "GET" && file != null && query["alt"] == "media" -> send(ex, 200, file.content, file.mimeType)
                ex.requestMethod == "GET" && file != null -> send(ex, 200, json(file, query["fields"]?.split(',')).toString())
                ex.requestMethod == "DELETE" && file != null -> { files.remove(file); send(ex, 204, ByteArray(0)) }
                ex.requestMethod == "GET" && path == "/drive/v3/about" -> {
                    val usage = files.sumOf { it.content.size.toLong() }.toString()
                    // The quota limit is a fixed figure, and usage counts only this token's
                    // in-memory files. Drive reports the account's real quota.
                    send(ex, 200, JSONObject().put("storageQuota", JSONObject().put("limit", "16106127360").put("usage", usage)
                        .put("usageInDrive", usage).put("usageInDriveTrash", "0")).toString())
                }
                else -> send(ex, 404, error(404, "Not Found"))
            }
        }
    }

    private fun upload(ex: HttpExchange, query: Map<String, String>, files: MutableList<DriveFile>) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
        // Only uploadType=multipart is handled, so the media and resumable uploads that Drive also
        // accepts get 400 here.
        if (query["uploadType"] != "multipart" || !type.startsWith("multipart/related") || boundary == null)
            return send(ex, 400, error(400, "Expected a multipart/related upload with a boundary."))
        // ISO-8859-1 maps each byte to one char, so the media part keeps its bytes
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val parts = body.split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.map { part ->
            val headers = part.removePrefix("\r\n").substringBefore("\r\n\r\n").lines()
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            headers to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        if (parts.size != 2) return send(ex, 400, error(400, "Multipart upload needs a metadata part and a media part."))
        val meta = JSONObject(String(parts[0].second, Charsets.UTF_8))
        lastCreated = maxOf(System.currentTimeMillis(), lastCreated + 1)
        val mimeType = meta.optString("mimeType").ifEmpty { parts[1].first["content-type"].orEmpty().substringBefore(';').ifEmpty { "application/octet-stream" } }
        val file = DriveFile(UUID.randomUUID().toString().replace("-", ""), meta, mimeType, lastCreated, parts[1].second)
        files += file
        send(ex, 200, json(file, null).toString())
    }

    private fun order(orderBy: String?): Comparator<DriveFile> =
        orderBy.orEmpty().split(',').filter { it.isNotBlank() }.map { clause ->
            val key = clause.trim().substringBefore(' ')
            val byKey: Comparator<DriveFile> = when (key) {
                "createdTime", "modifiedTime" -> compareBy { it.createdTime }
                "name" -> compareBy { it.name }
                else -> throw IllegalArgumentException("Invalid orderBy key: $key")
            }
            if (clause.trim().endsWith(" desc")) byKey.reversed() else byKey
        }.fold(Comparator { _, _ -> 0 }) { acc, c -> acc.then(c) }

    private fun json(f: DriveFile, fields: List<String>?): JSONObject {
        val all = JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name).put("mimeType", f.mimeType)
            .put("parents", f.meta.optJSONArray("parents") ?: JSONArray().put("root"))
            .put("description", f.meta.optString("description")).put("createdTime", rfc3339(f.createdTime))
            .put("modifiedTime", rfc3339(f.createdTime)).put("size", f.content.size.toString())
        val keep = fields?.map { it.trim() } ?: listOf("kind", "id", "name", "mimeType")
        return if ("*" in keep) all else JSONObject().apply { keep.filter { all.has(it) }.forEach { put(it, all.get(it)) } }
    }

    private fun rfc3339(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.toByteArray(), "application/json; charset=UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }
}
