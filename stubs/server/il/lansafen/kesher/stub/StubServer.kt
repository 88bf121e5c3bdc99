package il.lansafen.kesher.stub

// Stand-in for the dispatch server and its PTT relay: one MockWebServer on 127.0.0.1 that answers
// the app's API under /api (Dispatch), the update manifest and APK, and the relay's WebSocket
// under /relay (Relay). All state is in memory.

import java.io.File
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject

class StubServer(data: File, apk: File? = null) {
    val relay = Relay()
    private val server = MockWebServer()
    private val dispatch = Dispatch(JSONObject(data.readText()), apk, this)

    val base: String get() = "http://127.0.0.1:${server.port}/api"
    val relayWs: String get() = "ws://127.0.0.1:${server.port}/relay"

    fun start(port: Int = 0) {
        server.dispatcher = dispatch
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()
}

/** args: port, data file, optional APK to offer as an update. Runs until killed. */
fun main(args: Array<String>) {
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    val s = StubServer(File(args.getOrElse(1) { "stubs/server/data.json" }), args.getOrNull(2)?.let(::File))
    s.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("base  ${s.base}")
    println("relay ${s.relayWs}")
    Thread.currentThread().join()
}
