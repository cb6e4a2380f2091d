package crc;

/**
 * This class implements a table-driven 16 bit unreflected CRC calculation
 * using the polynomial 0x755B with 0xE387 initial value.
 */
public class Crc16
{
    private static final int CRC_KEY  = 0x755B;
    private static final int CRC_INITIAL_VALUE = 0xE387;
    private static int[] crcTable = new int[256];
    private       int    remainder;

    public Crc16()
    {
        generateTable();
        reset();
    }

    public void reset()
    {
        remainder = CRC_INITIAL_VALUE;
    }

    public short get()
    {
        return (short)remainder;
    }

    public void iterate(byte dataByte)
    {
        int data = dataByte & 0xFF;
        // The top byte of the 16-bit remainder, XORed with the input byte, selects a table entry
        // from 0 to 255.
        int crcTableIndex = (remainder >> 8) ^ data;
        remainder <<= 8;
        // Masking keeps the remainder to 16 bits after the shift.
        remainder &= 0xFFFF;
        remainder ^= crcTable[crcTableIndex];
    }

    /**
     * Restarts from the initial value on each call, so results do not depend on earlier iterate
     * calls.
     */
    public short computeCrc(byte[] bytes, int offset, int length)
    {
        reset();

        for(int i = offset; i < offset + length; i++)
            iterate(bytes[i]);

        return (short)remainder;
    }

    public short computeCrc(byte[] bytes)
    {
        return computeCrc(bytes, 0, bytes.length);
    }

    /**
     * Every constructor rebuilds the shared static table with the same values. It leaves remainder
     * changed, so the constructor resets it afterwards.
     */
    private final void generateTable()
    {
        for(int i = 0; i < 256; i++)
        {
            remainder = i << 8;
            for (int j = 0; j < 8; j++)
            {
                remainder = remainder << 1;
                // Bit 16 set means the shifted value overflowed 16 bits, so the polynomial is
                // XORed in. The overflow bit stays until the final mask.
                if ((remainder & 0x10000) != 0)
                    remainder = remainder ^ CRC_KEY;
            }
            crcTable[i] = remainder & 0xffff;
        }
    }
}
