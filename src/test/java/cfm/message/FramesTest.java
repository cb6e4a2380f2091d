/*
 * Builds and parses the two framings the program uses on the wire. Plus frames carry a length and
 * a CRC-16. AUX bus frames end in a checksum byte. The tests also check that a partial frame is
 * held until complete and that a corrupt frame is refused with isValid false.
 */
package cfm.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FramesTest {

    @Test
    public void plusFrameCarriesLengthPayloadAndCrc() {
        PlusMessage message = new PlusMessage(new byte[]{2, 9});
        byte[] frame = message.getData();
        // Two payload bytes give six in all: two length bytes reading 6 and 0, the two payload
        // bytes, and two CRC bytes.
        assertEquals(6, frame.length);
        assertEquals(6, frame[0]);
        assertEquals(0, frame[1]);
        // Running Crc16 over the whole frame, trailer included, gives 0 when the trailer is right.
        assertEquals(0, new crc.Crc16().computeCrc(frame));
        // The first payload byte becomes the type.
        assertEquals(2, message.type);
    }

    @Test
    public void plusFrameIsAssembledFromTwoChunks() {
        byte[] frame = new PlusMessage(new byte[]{1, 1, 5, 0}).getData();
        PlusMessage reply = new PlusMessage();
        // Three bytes are not a whole frame, so appendData reports INSUFFICIENT_DATA and keeps
        // them. The remaining bytes complete the frame, and null then means success.
        assertEquals(Message.INSUFFICIENT_DATA, reply.appendData(Arrays.copyOf(frame, 3)).toString());
        assertNull(reply.appendData(Arrays.copyOfRange(frame, 3, frame.length)));
        assertEquals(1, reply.type);
        // getParameters returns the payload after the type byte.
        assertArrayEquals(new byte[]{1, 5, 0}, reply.getParameters());
    }

    @Test
    public void plusFrameWithBadCrcIsRefused() {
        byte[] frame = new PlusMessage(new byte[]{6}).getData();
        // Flipping the lowest bit of the last CRC byte must make the check fail.
        frame[frame.length - 1] ^= 1;
        PlusMessage reply = new PlusMessage();
        assertEquals(Message.INVALID_CRC, reply.appendData(frame).toString());
        assertFalse(reply.isValid);
    }

    @Test
    public void auxFrameChecksumMakesTheSumZero() {
        AuxBusMessage message = new AuxBusMessage(new byte[]{(byte) 0xFE}, 0x10);
        // The last byte makes the bytes from the length on sum to 0 mod 256: 3+0x20+0x10+0xFE+0xCF
        // = 0x200.
        assertArrayEquals(new byte[]{0x3B, 3, 0x20, 0x10, (byte) 0xFE, (byte) 0xCF}, message.getData());

        AuxBusMessage reply = new AuxBusMessage();
        // The same rule holds for a reply: 4+0x10+0x20+0x05+20+0xB3 = 0x100. Only the byte after
        // 0x05 is a parameter.
        assertNull(reply.appendData(new byte[]{0x3B, 4, 0x10, 0x20, 0x05, 20, (byte) 0xB3}));
        assertTrue(reply.isValid);
        assertArrayEquals(new byte[]{20}, reply.getParameters());
    }

    @Test
    public void auxFrameWithBadChecksumIsRefused() {
        AuxBusMessage reply = new AuxBusMessage();
        assertEquals(Message.INVALID_CRC,
                reply.appendData(new byte[]{0x3B, 4, 0x10, 0x20, 0x05, 20, (byte) 0xB2}).toString());
        assertFalse(reply.isValid);
    }
}
