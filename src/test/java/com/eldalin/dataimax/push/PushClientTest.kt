/*
 * Acts as the push server on a loopback ServerSocket to check that PushClient drops a connection
 * on a malformed frame and connects again. Each round accepts the client, reads its
 * length-prefixed init frame and echoes an init packet. It then sends one bad frame and closes its
 * output. The test passes when a third connection arrives.
 */
package com.eldalin.dataimax.push

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PushClientTest {

    /** Each bad frame follows the init echo, which resets the back-off, so each reconnect takes 5 s. */
    @Test
    fun badLengthOrCutStreamReconnects() {
        // Port 0 picks a free port. The 8 s accept timeout turns a missing reconnect into a
        // SocketTimeoutException instead of a hang.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 8000
            val client = PushClient("127.0.0.1", server.localPort) { _, _ -> }
            // connect is called on a separate thread, so this thread is free to accept it.
            Thread { client.connect() }.start()
            try {
                for (badFrame in listOf({ out: DataOutputStream -> out.writeInt(-1) },
                        { out: DataOutputStream -> out.writeInt(40); out.write(ByteArray(10)) })) {
                    server.accept().use { socket ->
                        val init = DataInputStream(socket.getInputStream())
                        // The init frame is read as a length followed by that many bytes; its
                        // content is not checked.
                        init.readFully(ByteArray(init.readInt()))
                        socket.soTimeout = 8000
                        Thread.sleep(200) // lets connect() finish before the answer arrives
                        val out = DataOutputStream(socket.getOutputStream())
                        out.write(PushPacket.encode(object : PushPacket() { init { setHeader("buss", "imaxClientInit") } }))
                        badFrame(out)
                        out.flush()
                        socket.shutdownOutput()
                        // Reading to end of stream waits until the client closes the socket,
                        // showing it gave up this connection.
                        socket.getInputStream().readBytes()
                    }
                }
                // A third accept is the pass condition; the socket is closed at once.
                server.accept().close()
            } finally {
                client.close()
            }
        }
    }
}
