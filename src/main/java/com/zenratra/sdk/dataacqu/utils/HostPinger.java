/*
 * Measures how far one time server's clock is from the device's with a single SNTP exchange. ping
 * sends a 48-byte request stamped with the local send time, reads the server's receive and
 * transmit stamps and stores the offset that getOffset returns. readTimestamp and writeTimestamp
 * convert between Java milliseconds and NTP timestamps. A failed ping leaves the last offset in
 * place.
 */
package com.zenratra.sdk.dataacqu.utils;

import com.zenratra.utils.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client: asks one time server for its clock and keeps the offset of that clock from the
 * device's.
 */
public class HostPinger {

    /** Seconds from 1900, where NTP time starts, to 1970. */
    public static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;
    public long offsetMillis;

    /**
     * host is a name or address, with ":port" when the server does not listen on 123. Returns false
     * when no answer comes within timeoutMs.
     */
    public boolean ping(String host, int timeoutMs) {
        String name = host;
        int port = 123;
        // With "myhost:124", the name is "myhost" and the port is 124; a colon at index 0 is not
        // taken as a separator.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            // Connecting fixes the peer, so send needs no address and receive accepts only that
            // server's packets.
            socket.connect(InetAddress.getByName(name), port);
            byte[] request = new byte[48];
            request[0] = 0x1b; // version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            writeTimestamp(request, 40, requestTime);
            socket.send(new DatagramPacket(request, request.length));
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            if (response.getLength() < 48) {
                return false;
            }
            byte[] data = response.getData();
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            // This is the mean of the two one-way differences. For example, a request at 1000, a
            // server receive at 1600, a transmit at 1610 and a response at 1020 give (600 + 590) /
            // 2 = 595.
            offsetMillis = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            return true;
        } catch (Exception e) {
            LogUtils.d("ntp " + host + " failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getOffset() {
        return offsetMillis;
    }

    public static long readTimestamp(byte[] data, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (data[offset + i] & 0xff);
            fraction = (fraction << 8) | (data[offset + 4 + i] & 0xff);
        }
        // The high 32 bits are seconds since 1900 and the low 32 bits are a fraction of 2^32, so a
        // fraction of 0x80000000 adds 500 ms.
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }

    public static void writeTimestamp(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        // For example, 250 ms becomes 0x40000000. The bytes are written big-endian, from index 3
        // down.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) seconds;
            data[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
