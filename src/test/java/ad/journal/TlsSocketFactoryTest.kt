/*
 * Checks that a socket from TlsSocketFactory enables TLSv1.1 and TLSv1.2 and no other protocol, in
 * that order.
 */
package ad.journal

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import javax.net.ssl.SSLSocket

class TlsSocketFactoryTest {

    @Test
    fun socketsEnableExactlyTls11And12() {
        val socket = TlsSocketFactory.createSocket() as SSLSocket
        assertArrayEquals(arrayOf("TLSv1.1", "TLSv1.2"), socket.enabledProtocols)
    }

}
