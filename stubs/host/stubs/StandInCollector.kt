// Stand-in for the event collector, an ad service that is not rebuilt here: an HTTP server on
// 127.0.0.1 that keeps each POSTed body in the order received and answers 200, or the status that
// a test sets.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInCollector : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val bodies = CopyOnWriteArrayList<String>()

    @Volatile
    var status = 200

    val url: String get() = "http://127.0.0.1:${server.address.port}/bc"

    init {
        server.createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") {
                bodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

}
