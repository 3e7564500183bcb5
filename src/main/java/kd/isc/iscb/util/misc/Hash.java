/*
 * Computes MurmurHash3 x86_32 with seed 0 over the eight little-endian bytes of a long and formats
 * the result as eight lowercase hex digits.
 */
package kd.isc.iscb.util.misc;

/**
 * MurmurHash3, 32-bit variant (x86_32, seed 0).
 */
public class Hash {

	/**
	 * Hash of the 8 little-endian bytes of the value, as 8 hex digits.
	 */
	public static String mur32(long value) {
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) (value >>> (8 * i));
		}
		// %08x keeps leading zeros, so a hash of 0x1a prints as 0000001a.
		return String.format("%08x", murmur3(data, 0));
	}

	private static int murmur3(byte[] data, int seed) {
		int h = seed;
		int len = data.length;
		int blocks = len / 4;
		for (int i = 0; i < blocks; i++) {
			int k = (data[4 * i] & 0xff) | (data[4 * i + 1] & 0xff) << 8 | (data[4 * i + 2] & 0xff) << 16
					| (data[4 * i + 3] & 0xff) << 24;
			h ^= mixK(k);
			h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		int tail = blocks * 4;
		// From mur32 the input is always 8 bytes, so len & 3 is 0 and this tail step is skipped;
		// the cases fall through on purpose for other lengths.
		switch (len & 3) {
		case 3:
			k ^= (data[tail + 2] & 0xff) << 16;
		case 2:
			k ^= (data[tail + 1] & 0xff) << 8;
		case 1:
			k ^= data[tail] & 0xff;
			h ^= mixK(k);
		default:
		}
		h ^= len;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static int mixK(int k) {
		k *= 0xcc9e2d51;
		k = Integer.rotateLeft(k, 15);
		return k * 0x1b873593;
	}
}
