// Stand-in for public SNTP time servers: answers on 127.0.0.1 from this PC's clock plus an offset.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Answers SNTP requests with this PC's clock shifted by an offset, so the program sees a PC clock
 * that is off by minus that offset.
 *
 * Usage: java standin.TimeServer [--offset MS] [--port N]   (offset 0 and port 123 by default)
 */
public class TimeServer {
    /** Seconds from 1900-01-01 (NTP time scale) to 1970-01-01 (Java time scale). */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public static void main(String[] args) throws IOException, InterruptedException {
        long offset = 0;
        int port = 123;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--offset"))
                offset = Long.parseLong(args[i + 1]);
            else if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
        }
        start(offset, port);
        System.out.println("SNTP time server on 127.0.0.1:" + port + ", clock offset " + offset + " ms");
        Thread.currentThread().join(); // serve until killed
    }

    /** Serves on 127.0.0.1:port on a daemon thread until the socket is closed. */
    public static DatagramSocket start(long offsetMillis, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> serve(socket, offsetMillis), "TimeServer");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static void serve(DatagramSocket socket, long offsetMillis) {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMillis;
                byte[] reply = new byte[48];
                reply[0] = (byte) (buffer[0] & 0x38 | 4);      // the request's version, mode 4 (server)
                // Reference ID, reference timestamp, root delay and root dispersion stay zero
                // here, unlike a public stratum 1 server, which fills them in.
                reply[1] = 1;                                  // stratum 1
                System.arraycopy(buffer, 40, reply, 24, 8);    // originate = request's transmit
                putTime(reply, 32, received);                  // receive
                putTime(reply, 40, System.currentTimeMillis() + offsetMillis); // transmit
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                System.out.println("TimeServer: answered " + request.getSocketAddress()
                        + " with offset " + offsetMillis + " ms");
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.out.println("TimeServer: " + e);
            }
        }
    }

    /** Writes Java epoch millis in the 8-byte NTP wire form (seconds since 1900, 32-bit fraction). */
    private static void putTime(byte[] data, int offset, long millis) {
        long seconds = Math.floorDiv(millis, 1000) + SECONDS_1900_TO_1970;
        long fraction = Math.floorMod(millis, 1000) * 4294967296L / 1000;
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            data[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
