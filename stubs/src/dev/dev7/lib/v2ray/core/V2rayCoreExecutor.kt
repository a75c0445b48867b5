// Stand-in for the V2ray library (dev.dev7.lib.v2ray): the core, here only a SOCKS5 inbound on 127.0.0.1 that relays each CONNECT to its destination.
package dev.dev7.lib.v2ray.core

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

class V2rayCoreExecutor(private val port: Int) {
    private val server = ServerSocket()
    private val sockets = Collections.synchronizedSet(HashSet<Socket>())

    fun start() {
        server.reuseAddress = true
        server.bind(InetSocketAddress("127.0.0.1", port))
        thread(isDaemon = true, name = "v2ray-inbound-$port") {
            while (true) {
                val client = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    /** Closes the inbound and every relayed connection. */
    fun stop() {
        server.close()
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } }; sockets.clear() }
    }

    private fun serve(client: Socket) {
        sockets += client
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // Greeting: VER NMETHODS METHODS..., answered with "no authentication".
            if (input.readUnsignedByte() != 5) return
            input.readFully(ByteArray(input.readUnsignedByte()))
            output.write(byteArrayOf(5, 0))
            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT; only CONNECT (1) is served.
            val head = ByteArray(4).also { input.readFully(it) }
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                else -> return reply(output, 8)
            }
            val destPort = input.readUnsignedShort()
            if (head[1].toInt() != 1) return reply(output, 7)
            val remote = try { Socket(host, destPort) } catch (e: Exception) { return reply(output, 5) }
            sockets += remote
            reply(output, 0)
            thread(isDaemon = true) { relay(input, remote.getOutputStream()); runCatching { remote.shutdownOutput() } }
            relay(remote.getInputStream(), output)
            remote.close()
            sockets -= remote
        } catch (e: Exception) {
            // The client or the destination went away; the connection simply ends.
        } finally {
            client.close()
            sockets -= client
        }
    }

    private fun reply(output: OutputStream, status: Int) =
        output.write(byteArrayOf(5, status.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    private fun relay(from: InputStream, to: OutputStream) {
        try { from.copyTo(to) } catch (e: Exception) { }
    }
}
