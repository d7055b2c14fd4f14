package melvavik.utils;

import java.util.BitSet;

/**
 * Conversions between bytes and {@link BitSet}, with bytes indexed left to right: bit 0 of the set
 * is the highest bit of the first byte.
 */
public class BitUtils {

	private BitUtils() {
	}

	/**
	 * Reads <b>size</b> bytes from <b>offset</b>; bytes past the end of the array count as zero.
	 */
	public static BitSet fromByteArray(byte[] bytes, int offset, int size) {
		// size*8 is only the starting capacity; the set still grows as needed.
		BitSet result = new BitSet(size * 8);
		// Bytes past the array end stay clear; a byte of 0x40 at offset sets bit 1.
		for (int i = 0; i < size && offset + i < bytes.length; i++)
			for (int bit = 0; bit < 8; bit++)
				if ((bytes[offset + i] & (0x80 >> bit)) != 0)
					result.set(i * 8 + bit);
		return result;
	}

	/**
	 * Writes the set up to its last set bit, padding the last byte with zero bits.
	 */
	public static byte[] toByteArray(BitSet bits) {
		// Trailing zero bytes are lost: a set with only bit 3 gives one byte, 0x10.
		byte[] result = new byte[(bits.length() + 7) / 8];
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
			result[i / 8] |= 0x80 >> (i % 8);
		return result;
	}
}
