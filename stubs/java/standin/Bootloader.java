package standin;

import java.io.IOException;

/**
 * Stand-in for a device bootloader speaking Plus frames (the hand control's, or the motor
 * controller's after a boot start).
 */
final class Bootloader {

    private final String tag;
    private final int version;
    private final int model;
    private final Memory memory;

    private boolean serialization;
    private int programAddress;
    private int programLength;
    private int offset;
    private int nextPacket;
    private int readAddress;
    private int readLength;

    /** @param version as {@code major<<24 | minor<<16 | build} */
    Bootloader(String tag, int version, int model, Memory memory) {
        this.tag = tag;
        this.version = version;
        this.model = model;
        this.memory = memory;
    }

    /** Answers one Plus frame. */
    void handle(byte[] frame, FrameWriter out) throws IOException {
        byte[] p = Frames.payload(frame);
        int type = p[0] & 0xFF;
        int sub = p.length > 1 ? p[1] & 0xFF : -1;

        if (type == 0x02 && sub == 0x02) {
            log(p, "version");
            byte[] v = new byte[4];
            Frames.putIntLE(v, 0, version);
            out.send(Frames.data(v));
        } else if (type == 0x02 && sub == 0x09) {
            log(p, "boot info");
            byte[] info = new byte[32];
            info[12] = 1;
            info[13] = (byte) model;
            out.send(Frames.data(info));
        } else if (type == 0x02 && sub == 0x0A) {
            if (version > 0x03000000) {
                log(p, "serialization on");
                serialization = true;
                out.send(Frames.plus(Frames.ACK));
            } else {
                log(p, "serialization not supported, no reply");
            }
        } else if (type == 0x02 && sub == 0x03) {
            log(p, "block info");
            out.send(Frames.data((byte) 8, (byte) 0, (byte) 0x00, (byte) 0x04, (byte) 0, (byte) 0,
                    (byte) 0x00, (byte) 0x04));
        } else if (type == 0x05 && p.length >= 9) {
            programAddress = Frames.intLE(p, 1);
            programLength = Frames.intLE(p, 5);
            offset = 0;
            log(p, String.format("program 0x%X, %d bytes", programAddress, programLength));
            out.send(frame);
        } else if (type == 0x06) {
            log(p, "erase");
            FrameWriter.pause(50);
            nextPacket = 0;
            requestPacket(out);
        } else if (type == 0x01) {
            int start = serialization ? 3 : 1;
            int len = p.length - start;
            log(p, String.format("data%s, %d bytes at 0x%X", serialization
                    ? " #" + ((p[1] & 0xFF) | (p[2] & 0xFF) << 8) : "", len, programAddress + offset));
            memory.write(programAddress + offset, p, start, len);
            offset += len;
            if (offset < programLength) {
                requestPacket(out);
            } else {
                out.send(Frames.plus(Frames.ACK));
            }
        } else if (type == 0x02 && sub == 0x07) {
            log(p, "execute, bootloader restarts");
            serialization = false;
            FrameWriter.pause(100);
            out.send(Frames.plus(Frames.ACK));
        } else if (type == 0x04 && p.length >= 7) {
            readAddress = Frames.intLE(p, 1);
            readLength = (p[5] & 0xFF) | (p[6] & 0xFF) << 8;
            log(p, String.format("read 0x%X, %d bytes", readAddress, readLength));
            out.send(frame);
        } else if (type == 0x02 && sub == 0x01) {
            log(p, "request data");
            out.send(Frames.data(memory.read(readAddress, readLength)));
        } else if (type == 0x09) {
            log(p, "reset, code " + sub);
        } else {
            log(p, "unknown, no reply");
        }
    }

    private void requestPacket(FrameWriter out) throws IOException {
        if (serialization) {
            out.send(Frames.data((byte) 1, (byte) nextPacket, (byte) (nextPacket >> 8)));
        } else {
            out.send(Frames.data((byte) 1));
        }
        nextPacket++;
    }

    private void log(byte[] payload, String what) {
        System.out.println(tag + " <- " + Frames.hex(payload) + " (" + what + ")");
    }
}
