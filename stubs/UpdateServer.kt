/*
 * 用户管理服务器的替身（stub）：在 127.0.0.1 上提供调用方给定的版本信息和 APK 下载，其余路径 404。
 */
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * Listens on an OS-chosen port, so callers must use url; the config JSON points downloads back at
 * its own /app.apk.
 */
class UpdateServer(apk: File, code: String, name: String, force: String) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/api/system-config/public" -> JSONObject().put("code", 200).put(
                    "data", JSONObject()
                        .put("app_latest_version_code", code)
                        .put("app_latest_version_name", name)
                        .put("app_force_update", force)
                        .put("app_download_url", "$url/app.apk")
                ).toString().toByteArray()
                "/app.apk" -> apk.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
