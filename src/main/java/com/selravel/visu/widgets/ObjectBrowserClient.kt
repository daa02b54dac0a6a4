package com.selravel.visu.widgets

import android.util.Base64
import android.util.Log
import com.selravel.visu.fixLocalUrl
import com.selravel.visu.settings.AppType
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Unknown keys in server objects are ignored instead of failing the whole list.
 */
private val ObjectsJson = Json { ignoreUnknownKeys = true }

/**
 * Fetches object entries matching [pattern] from an selraVel VIS-2 web server.
 * Returns an empty list on a blank URL, a non-2xx response or any error.
 *
 * @param depth  optional search depth, sent as the `depth` query parameter.
 * @param type   optional selraVel object type, sent as the `type` query parameter.
 */
suspend fun fetchObjects(
    rawBaseUrl: String,
    user: String,
    pass: String,
    pattern: String,
    depth: Int? = null,
    type: String? = null,
): List<ObjectInfo> = withContext(Dispatchers.IO) {
    if (rawBaseUrl.isBlank()) return@withContext emptyList()
    // The trailing slash is dropped so appending "/object/" never yields "//".
    val base = fixLocalUrl(rawBaseUrl, AppType.VIS_2).trimEnd('/')
    // URLEncoder uses form encoding, which turns spaces into "+". In a path segment a "+" would be
    // read literally, so spaces become %20 instead, e.g. "a b" becomes "a%20b".
    val encoded = URLEncoder.encode(pattern, "UTF-8").replace("+", "%20")
    val params = buildList {
        if (depth != null) add("depth=$depth")
        if (type != null) add("type=" + URLEncoder.encode(type, "UTF-8"))
    }
    val url = buildString { append(base).append("/object/").append(encoded); if (params.isNotEmpty()) append('?').append(params.joinToString("&")) }
    try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        conn.setRequestProperty("Accept", "application/json")
        if (user.isNotEmpty()) {
            // NO_WRAP keeps the encoded credentials on one line, because a line break inside the
            // header value would corrupt it.
            val auth = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
            conn.setRequestProperty("Authorization", "Basic $auth")
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            Log.w("ObjectBrowser", "GET $url -> $code")
            return@withContext emptyList()
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        ObjectsJson.decodeFromString(ListSerializer(ObjectInfo.serializer()), body)
    } catch (e: Exception) {
        Log.e("ObjectBrowser", "Failed to fetch $url: ${e.message}")
        emptyList()
    }
}
