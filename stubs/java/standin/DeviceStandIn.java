package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Stands in for the hardware: a hand control on a serial port (its bootloader and its
 * pass-through engine to the mount bus behind it) and a mount reached over WiFi (TCP).
 */
public class DeviceStandIn {

    static final int HC_BOOT_VERSION = 0x04000000;

    private final int wifiMcModel;
    private final File cameraDrive;
    private final Memory hcMemory = new Memory();
    private final Memory mcMemory = new Memory();
    private final Bootloader hcBoot;
    private final MountBus serialBus;

    private volatile boolean running = true;
    private volatile FileChannel serial;
    private volatile ServerSocket server;
    private volatile Socket client;

    public DeviceStandIn() {
        this(1, 20, 22, null);
    }

    /** @param cameraDrive folder standing in for the camera's drive, or null */
    public DeviceStandIn(int hcModel, int mcModel, int wifiMcModel, File cameraDrive) {
        this.wifiMcModel = wifiMcModel;
        this.cameraDrive = cameraDrive;
        hcBoot = new Bootloader("HC ", HC_BOOT_VERSION, hcModel, hcMemory);
        serialBus = new MountBus("", mcModel, mcMemory, cameraDrive);
    }

    public byte[] handControlMemory(int address, int length) {
        return hcMemory.read(address, length);
    }

    public byte[] motorControllerMemory(int address, int length) {
        return mcMemory.read(address, length);
    }

    /** @return the mount bus clock as last set: year, month, day, hour, minute, second */
    public int[] clock() {
        return serialBus.clock();
    }

    /** Serves the hand control on the given pty end, on a daemon thread. */
    public void serveSerial(String ptyPath) {
        Thread t = new Thread(() -> runSerial(ptyPath), "standin-serial");
        t.setDaemon(true);
        t.start();
    }

    /** Serves the WiFi mount bus on 127.0.0.1:port, on a daemon thread. */
    public void serveTcp(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::runTcp, "standin-tcp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        closeQuietly(serial);
        closeQuietly(server);
        closeQuietly(client);
    }

    // ---- serial side: hand control bootloader and pass-through engine

    private void runSerial(String ptyPath) {
        boolean passThrough = false;
        System.out.println("serial: serving " + ptyPath);
        while (running) {
            try (FileChannel ch = FileChannel.open(Path.of(ptyPath), StandardOpenOption.READ,
                    StandardOpenOption.WRITE)) {
                serial = ch;
                FrameWriter out = new FrameWriter(Channels.newOutputStream(ch));
                FrameBuffer in = new FrameBuffer();
                ByteBuffer bb = ByteBuffer.allocate(4096);
                while (running) {
                    bb.clear();
                    int n = ch.read(bb);
                    if (n < 0) {
                        break;
                    }
                    in.add(bb.array(), 0, n);
                    byte[] f;
                    while ((f = in.next()) != null) {
                        passThrough = serialFrame(f, passThrough, out);
                        in.acceptAux = passThrough;
                    }
                }
            } catch (IOException e) {
                if (running) {
                    System.out.println("serial: " + e + ", reopening");
                }
            }
            FrameWriter.pause(200);
        }
    }

    /** Handles one frame from the serial line; returns whether pass-through is on afterwards. */
    private boolean serialFrame(byte[] f, boolean passThrough, FrameWriter out) throws IOException {
        if (Frames.isAux(f)) {
            serialBus.handle(f, out);
            return passThrough;
        }
        byte[] p = Frames.payload(f);
        if ((p[0] & 0xFF) == 0x20 && p.length >= 7) {
            int baud = Frames.intLE(p, 3);
            System.out.println("PTE <- " + Frames.hex(p) + " (baud " + baud + ")");
            out.send(Frames.plus(Frames.ACK));
            if (!passThrough) {
                return false;
            }
            if (baud == 0) {
                serialBus.endBoot();
                System.out.println("PTE    pass-through ends");
                return false;
            }
            if (serialBus.syncPending) {
                serialBus.syncPending = false;
                System.out.println("MC     bootloader sends its sync");
                out.send(Frames.plus(Frames.ACK));
            }
            return true;
        }
        if (passThrough) {
            if (serialBus.mcBoot != null) {
                serialBus.mcBoot.handle(f, out);
            } else {
                System.out.println("PTE <- " + Frames.hex(p) + " (no bootloader on the bus, dropped)");
            }
            return true;
        }
        if ((p[0] & 0xFF) == 0x02 && p.length >= 2 && p[1] == 0x08) {
            System.out.println("HC  <- " + Frames.hex(p) + " (pass-through start)");
            out.send(Frames.plus(Frames.ACK));
            return true;
        }
        hcBoot.handle(f, out);
        return false;
    }

    // ---- WiFi side: the mount bus directly

    private void runTcp() {
        System.out.println("tcp: serving 127.0.0.1:" + server.getLocalPort());
        while (running) {
            try (Socket s = server.accept()) {
                client = s;
                System.out.println("WIFI connection from " + s.getRemoteSocketAddress());
                MountBus bus = new MountBus("WIFI ", wifiMcModel, mcMemory, cameraDrive);
                FrameWriter out = new FrameWriter(s.getOutputStream());
                FrameBuffer in = new FrameBuffer();
                in.acceptAux = true;
                InputStream is = s.getInputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = is.read(b)) > 0) {
                    in.add(b, 0, n);
                    byte[] f;
                    while ((f = in.next()) != null) {
                        if (Frames.isAux(f)) {
                            bus.handle(f, out);
                        } else if (bus.mcBoot != null) {
                            bus.mcBoot.handle(f, out);
                        } else {
                            System.out.println("WIFI <- " + Frames.hex(Frames.payload(f))
                                    + " (no bootloader running, dropped)");
                        }
                    }
                }
                System.out.println("WIFI connection closed");
            } catch (IOException e) {
                if (running) {
                    System.out.println("tcp: " + e);
                }
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Usage: DeviceStandIn [--pty PATH] [--tcp PORT] [--hc-model N] [--mc-model N] [--wifi-mc-model N] [--camera-drive DIR] */
    public static void main(String[] args) throws Exception {
        String pty = null;
        int tcp = -1;
        int hcModel = 1;
        int mcModel = 20;
        int wifiMcModel = 22;
        File drive = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--pty" -> pty = v;
                case "--tcp" -> tcp = Integer.parseInt(v);
                case "--hc-model" -> hcModel = Integer.parseInt(v);
                case "--mc-model" -> mcModel = Integer.parseInt(v);
                case "--wifi-mc-model" -> wifiMcModel = Integer.parseInt(v);
                case "--camera-drive" -> drive = new File(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        DeviceStandIn standIn = new DeviceStandIn(hcModel, mcModel, wifiMcModel, drive);
        if (pty != null) {
            standIn.serveSerial(pty);
        }
        if (tcp >= 0) {
            standIn.serveTcp(tcp);
        }
        Thread.currentThread().join();
    }
}
