/*
 * Stand-in for the NTP time servers that the tracking agent asks (TrackerEndpoints.ntpServers):
 * an SNTP responder on a UDP port of this machine that answers with this machine's clock, moved
 * by clockOffsetMillis.
 */
package servers;

import com.zenratra.sdk.dataacqu.utils.HostPinger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SntpServer {

    public final DatagramSocket socket;
    /** How far this server's clock is ahead of the machine's. */
    public volatile long clockOffsetMillis;

    /** Listens on 127.0.0.1 at port, 0 for any free one. */
    public SntpServer(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The EAS_NTP_SERVER meta-data value that points at this server. */
    public String host() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    public void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = now();
                byte[] reply = new byte[48];
                reply[0] = (byte) ((buffer[0] & 0x38) | 4); // the client's version, mode 4 (server)
                reply[1] = 1; // stratum 1: a reference clock
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit time
                HostPinger.writeTimestamp(reply, 16, received);
                HostPinger.writeTimestamp(reply, 32, received);
                HostPinger.writeTimestamp(reply, 40, now());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad packet: the loop ends or goes on
            }
        }
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }
}
