/*
 * An SSLSocketFactory singleton passes every call to the socket factory of a default TLS context.
 * Each socket it creates, connected or not, goes through enableTls before it is returned. So all
 * sockets from this factory use the same fixed set of protocols, whatever the platform default is.
 * The cipher suite lists come from the delegate without change.
 */
package ad.journal

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal object TlsSocketFactory : SSLSocketFactory() {

    /**
     * Passing null key managers, trust managers and random source makes SSLContext use the
     * platform defaults for each.
     */
    private val delegate = SSLContext.getInstance("TLS").also {
        it.init(null, null, null)
    }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(): Socket? = enableTls(delegate.createSocket())
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket? = enableTls(delegate.createSocket(socket, host, port, autoClose))
    override fun createSocket(host: String, port: Int): Socket? = enableTls(delegate.createSocket(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? = enableTls(delegate.createSocket(host, port, localHost, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket? = enableTls(delegate.createSocket(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? = enableTls(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Enables TLS 1.1 and TLS 1.2 on SSL sockets.
     */
    private fun enableTls(socket: Socket?): Socket? {
        return if (socket is SSLSocket) {
            // This replaces the enabled list, so on these sockets only TLS 1.1 and 1.2 stay on. A
            // platform that does not support one of them makes SSLSocket throw
            // IllegalArgumentException here.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
            socket
        } else socket
    }

}
