/*
 * Stand-in for the IPTV panel and its stream servers, which can't be had here (README names it).
 * GET /channels?token=…&device_id=… answers from an accounts file (stubs/panel.json) what the app's
 * ApiService reads, or 401 for an unknown token. Each channel's stream path is served as a short
 * 16-bit PCM WAV made here; any other path, or a stream taken down, gets 404. The panel holds the
 * subscription, so every account answers "expired" until a test's own setStatus call says otherwise.
 */
package panelstub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

class PanelStub(dataFile: String = "stubs/panel.json", port: Int = 0) {
    private class Stream(val id: Int, val name: String, val stream: String)
    private class Account(val token: String, val company: String, val ultra_stable: Boolean, val channels: List<Stream>)
    private class Data(val accounts: List<Account>)

    private val gson = Gson()
    private val accounts = gson.fromJson(File(dataFile).readText(), Data::class.java).accounts.associateBy { it.token }
    private val statuses = ConcurrentHashMap<String, String>()
    private val down = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    /** "ok", "disabled", "expired" or "update_required": only a test's own call activates an account. */
    fun setStatus(token: String, status: String) { statuses[token] = status }

    fun setStreamDown(path: String, isDown: Boolean) { if (isDown) down.add(path) else down.remove(path) }

    fun stop() = server.stop(0)

    private fun answer(account: Account) = mapOf(
        "status" to (statuses[account.token] ?: "expired"),
        "company" to account.company,
        "ultra_stable" to account.ultra_stable,
        "channels" to account.channels.map {
            mapOf("id" to it.id, "name" to it.name, "stream_url" to url.trimEnd('/') + it.stream)
        }
    )

    /** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM, with its RIFF header. */
    private val wav: ByteArray = run {
        val rate = 8000; val seconds = 1
        val data = ByteBuffer.allocate(44 + rate * 2 * seconds).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + rate * 2 * seconds).put("WAVEfmt ".toByteArray())
        data.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2 * seconds).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(rate * 2 * seconds)
        for (i in 0 until rate * seconds) data.putShort((Math.sin(2 * Math.PI * 440 * i / rate) * 8000).toInt().toShort())
        data.array()
    }

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            val account = accounts[query["token"]]
            val (code, body) = when {
                path == "/channels" && account == null -> 401 to "unknown token".toByteArray()
                path == "/channels" -> 200 to gson.toJson(answer(account!!)).toByteArray()
                path !in down && accounts.values.any { a -> a.channels.any { it.stream == path } } -> 200 to wav
                else -> 404 to "not found".toByteArray()
            }
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }
}
