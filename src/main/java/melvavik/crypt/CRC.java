/*
 * Holds one static checksum routine in which the caller supplies the polynomial, in the bit order
 * that this right-shifting loop expects.
 */
package melvavik.crypt;

public class CRC {

    // Bitwise CRC-16 (LSB first) over buff[offset .. offset + length), initial value 0xFFFF
    public static int CRC16(byte[] buff, int offset, int length, int poly) {
        int byi, i;
        byte ucTemp;
        int crc = 0xffff;
        int d;
        for (i = 0; i < length; i++) {
                d = (buff[offset + i] & 0xFF);
                crc = (crc ^ d);
                for (byi = 0; byi < 8; byi++) {
                        // Bit 0 is tested before the shift, and that decides whether the
                        // polynomial is XORed in after it.
                        ucTemp = (byte) (crc & 0x0001);
                        crc = (crc >> 0x0001) & 0xffff; // 处理增大,负数情况
                        if (ucTemp != 0)
                                crc ^= poly;
                }
        }
        // No final XOR is applied, and the result stays within 16 bits when poly does.
        return crc;
    }
}
