package cfm;

import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol {
   
    /**
     * Frame layout: 2-byte little-endian total length, the payload, then a big-endian CRC16 over
     * the length and payload. Example: a 3-byte payload gives a 7-byte frame with length field 7.
     */
    public static byte[] build(byte[] src, int offset, int length) {
        byte[] retValue = new byte[length + 4];    // allocate space for checksum and length
        ByteBuffer bb = ByteBuffer.wrap(retValue);
        bb.order(ByteOrder.LITTLE_ENDIAN); // length field is little-endian
        bb.putShort((short) (length + 4)); // package length
        bb.put(src, offset, length);  // the payload
        bb.order(ByteOrder.BIG_ENDIAN);    // must be MSB
        Crc16 myCrc = new Crc16();
        bb.putShort(myCrc.computeCrc(retValue, 0, length + 2));
        return retValue;
    }

    public static byte[] build(byte[] src) {
        return build(src, 0, src.length);
    }
}
