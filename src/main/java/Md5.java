/**
 * Implementation of the MD5 algorithm.
 * Given a message of arbitrary length, produces a 128-bit "fingerprint" or "message digest" of
 * the input.
 */
public final class Md5 {

	/**
	 * current block of 16 words, a word is 4 bytes (32 bits)
	 */
	private int[] words;

	/**
	 *	MD5 registers
	 */
	private int regA, regB, regC, regD;

	/**
	 *	Initializes the registers with the standard MD5 start values.
	 */
	public Md5() {
		// Start values of the four registers, stored as signed ints; a new instance is needed per
		// message because digest() adds into them and never resets them.
		words = new int[16];
		regA = 1732584193;
		regB = -271733879; // 0xefcdab89;
		regC = -1732584194;
		regD = 271733878; //0x10325476;
	}

	/**
	 * Calculates  MD5 digest from input message given
	 * @param msg message bytes to get digest
	 * @return digest --16 bytes array
	 */
	public final byte[] digest(byte[] msg) {
		// Byte offset into msg; pos % 64 is the offset inside the current 64-byte block and pos %
		// 64 / 4 the word index (0..15).
		int pos = 0;

		// Process each 16-word block.
		while (pos < msg.length - 3) {
			// Packs four bytes little-endian, the first byte becoming the lowest byte of the word.
			// Only whole 4-byte groups are read here; the 0 to 3 trailing bytes are handled below.
			words[pos % 64 / 4] =
				(msg[pos++] & (0x000000FF))
				| ((msg[pos++] & (0x000000FF)) << 8)
				| ((msg[pos++] & (0x000000FF)) << 16)
				| ((msg[pos++] & (0x000000FF)) << 24);
			// A full 64-byte block has been read, so it is hashed and the buffer zeroed before the
			// next word is stored.
			if (pos % 64 == 0) {
				transformBlock();
				clearWords();
			}
		}

		// Three bytes remain: they fill the low three bytes of the word and the 0x80 end marker
		// goes into the top byte.
		if (pos == msg.length - 3) {
			words[pos % 64 / 4] =
				(msg[pos] & (0x000000FF))
				| ((msg[pos + 1] & (0x000000FF)) << 8)
				| ((msg[pos + 2] & (0x000000FF)) << 16)
				| 0x80000000;
		} else if (pos == msg.length - 2) {
			// Two bytes remain; the marker byte 0x80 sits right after them, in bits 16..23.
			words[pos % 64 / 4] =
				(msg[pos] & (0x000000FF)) | ((msg[pos + 1] & (0x000000FF)) << 8) | 0x00800000;
		} else if (pos == msg.length - 1) {
			// One byte remains; the marker byte 0x80 follows in bits 8..15.
			words[pos % 64 / 4] = (msg[pos] & (0x000000FF)) | 0x00008000;
		} else {
			// Signal the end of the message.
			words[pos % 64 / 4] = rotateLeft(1, 7); /* "1000 0000" */
		}

		// Move past the padded word.
		pos += 4;
		// The marker word closed the block exactly (it was word 15), so the length must go into a
		// fresh zeroed block.
		if (pos % 64 == 0) {
			transformBlock();
			clearWords();
		}

		// If no room for length, process this block first.
		if (pos % 64 > 56) {
			transformBlock();
			clearWords();
		}

		// Bit count, for example 3 bytes give 24; stored below as two little-endian 32-bit words,
		// low word first.
		long msgbits = msg.length * 8;

		// Append total length in bits at end of data block.
		words[14] = (int) (msgbits & 0xFFFFFFFFFFFFFFFFl);
		words[15] = (int) (msgbits >>> 32);

		transformBlock();

		// Return message digest.
		byte[] digest = new byte[16];
		// Each register is written little-endian, lowest byte first, giving the 16-byte digest A,
		// B, C, D.
		digest[0] = (byte) regA;
		digest[1] = (byte) (regA >>> 8);
		digest[2] = (byte) (regA >>> 16);
		digest[3] = (byte) (regA >>> 24);
		digest[4] = (byte) regB;
		digest[5] = (byte) (regB >>> 8);
		digest[6] = (byte) (regB >>> 16);
		digest[7] = (byte) (regB >>> 24);
		digest[8] = (byte) regC;
		digest[9] = (byte) (regC >>> 8);
		digest[10] = (byte) (regC >>> 16);
		digest[11] = (byte) (regC >>> 24);
		digest[12] = (byte) regD;
		digest[13] = (byte) (regD >>> 8);
		digest[14] = (byte) (regD >>> 16);
		digest[15] = (byte) (regD >>> 24);

		return digest;
	}

	/**
	 * auxiliary functions
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @return result of logical operation
	 */
	private int auxF(int x, int y, int z) {
		// Per bit: where x is set take y, otherwise take z.
		return (x & y) | ((~x) & z);
	}

	private int auxG(int x, int y, int z) {
		// Per bit: where z is set take x, otherwise take y.
		return (x & z) | (y & (~z));
	}

	private int auxH(int x, int y, int z) {
		return (x ^ y) ^ z;
	}

	private int auxI(int x, int y, int z) {
		return y ^ (x | (~z));
	}

	private int rotateLeft(int x, int n) {
		// Circular shift; n must be 1..31 for the bits to wrap, and every shift used here is in
		// that range.
		return (x << n) | (x >>> (32 - n));
	}

	/**
	 * one MD5 step: b + ((a + F(b,c,d) + x + ac) <<< s)
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @param d
	 * @param x
	 * @param s
	 * @param ac
	 * @return calculated value
	 */
	private int stepFF(int a, int b, int c, int d, int x, int s, int ac) {
		return b + rotateLeft(a + auxF(b, c, d) + x + ac, s);
	}

	private int stepGG(int a, int b, int c, int d, int x, int s, int ac) {
		return b + rotateLeft(a + auxG(b, c, d) + x + ac, s);
	}

	private int stepHH(int a, int b, int c, int d, int x, int s, int ac) {
		return b + rotateLeft(a + auxH(b, c, d) + x + ac, s);
	}

	private int stepII(int a, int b, int c, int d, int x, int s, int ac) {
		return b + rotateLeft(a + auxI(b, c, d) + x + ac, s);
	}

	/**
	 * reset the vars
	 */
	private void clearWords() {
		for (int i = 0; i < 16; i++)
			words[i] = 0;
	}

	/**
	 * Processes the current 16-word block and adds the result to the registers.
	 **/
	private void transformBlock() {
		// Works on copies so that the block result can be added to the previous register values at
		// the end.
		int a = regA;
		int b = regB;
		int c = regC;
		int d = regD;

		/* Round 1.  Let [abcd k s t] denote the operation
		 * a = b + ((a + F(b,c,d) + X[k] + T[t]) <<< s). */
		/* [ABCD  0  7  1] [DABC  1 12  2] [CDAB  2 17  3] [BCDA  3 22  4] */
		/* [ABCD  4  7  5] [DABC  5 12  6] [CDAB  6 17  7] [BCDA  7 22  8] */
		/* [ABCD  8  7  9] [DABC  9 12 10] [CDAB 10 17 11] [BCDA 11 22 12] */
		/* [ABCD 12  7 13] [DABC 13 12 14] [CDAB 14 17 15] [BCDA 15 22 16] */
		a = stepFF(a, b, c, d, words[0], 7, 0xd76aa478); // 1
		d = stepFF(d, a, b, c, words[1], 12, 0xe8c7b756); // 2
		c = stepFF(c, d, a, b, words[2], 17, 0x242070db); // 3
		b = stepFF(b, c, d, a, words[3], 22, 0xc1bdceee); // 4
		a = stepFF(a, b, c, d, words[4], 7, 0xf57c0faf); // 5
		d = stepFF(d, a, b, c, words[5], 12, 0x4787c62a); // 6
		c = stepFF(c, d, a, b, words[6], 17, 0xa8304613); // 7
		b = stepFF(b, c, d, a, words[7], 22, 0xfd469501); // 8
		a = stepFF(a, b, c, d, words[8], 7, 0x698098d8); // 9
		d = stepFF(d, a, b, c, words[9], 12, 0x8b44f7af); // 10
		c = stepFF(c, d, a, b, words[10], 17, 0xffff5bb1); // 11
		b = stepFF(b, c, d, a, words[11], 22, 0x895cd7be); // 12
		a = stepFF(a, b, c, d, words[12], 7, 0x6b901122); // 13
		d = stepFF(d, a, b, c, words[13], 12, 0xfd987193); // 14
		c = stepFF(c, d, a, b, words[14], 17, 0xa679438e); // 15
		b = stepFF(b, c, d, a, words[15], 22, 0x49b40821); // 16

		/* Round 2.  Let [abcd k s t] denote the operation
		 * a = b + ((a + G(b,c,d) + X[k] + t[i]) <<< s). */
		/* [ABCD  1  5 17] [DABC  6  9 18] [CDAB 11 14 19] [BCDA  0 20 20] */
		/* [ABCD  5  5 21] [DABC 10  9 22] [CDAB 15 14 23] [BCDA  4 20 24] */
		/* [ABCD  9  5 25] [DABC 14  9 26] [CDAB  3 14 27] [BCDA  8 20 28] */
		/* [ABCD 13  5 29] [DABC  2  9 30] [CDAB  7 14 31] [BCDA 12 20 32] */
		a = stepGG(a, b, c, d, words[1], 5, 0xf61e2562);
		d = stepGG(d, a, b, c, words[6], 9, 0xc040b340);
		c = stepGG(c, d, a, b, words[11], 14, 0x265e5a51);
		b = stepGG(b, c, d, a, words[0], 20, 0xe9b6c7aa);
		a = stepGG(a, b, c, d, words[5], 5, 0xd62f105d);
		d = stepGG(d, a, b, c, words[10], 9, 0x02441453);
		c = stepGG(c, d, a, b, words[15], 14, 0xd8a1e681);
		b = stepGG(b, c, d, a, words[4], 20, 0xe7d3fbc8);
		a = stepGG(a, b, c, d, words[9], 5, 0x21e1cde6);
		d = stepGG(d, a, b, c, words[14], 9, 0xc33707d6);
		c = stepGG(c, d, a, b, words[3], 14, 0xf4d50d87);
		b = stepGG(b, c, d, a, words[8], 20, 0x455a14ed);
		a = stepGG(a, b, c, d, words[13], 5, 0xa9e3e905);
		d = stepGG(d, a, b, c, words[2], 9, 0xfcefa3f8);
		c = stepGG(c, d, a, b, words[7], 14, 0x676f02d9);
		b = stepGG(b, c, d, a, words[12], 20, 0x8d2a4c8a);

		/* Round 3.  Let [abcd k s t] denote the operation
		 * a = b + ((a + H(b,c,d) + X[k] + t[i]) <<< s). */
		/* [ABCD  5  4 33] [DABC  8 11 34] [CDAB 11 16 35] [BCDA 14 23 36] */
		/* [ABCD  1  4 37] [DABC  4 11 38] [CDAB  7 16 39] [BCDA 10 23 40] */
		/* [ABCD 13  4 41] [DABC  0 11 42] [CDAB  3 16 43] [BCDA  6 23 44] */
		/* [ABCD  9  4 45] [DABC 12 11 46] [CDAB 15 16 47] [BCDA  2 23 48] */
		a = stepHH(a, b, c, d, words[5], 4, 0xfffa3942);
		d = stepHH(d, a, b, c, words[8], 11, 0x8771f681);
		c = stepHH(c, d, a, b, words[11], 16, 0x6d9d6122);
		b = stepHH(b, c, d, a, words[14], 23, 0xfde5380c);
		a = stepHH(a, b, c, d, words[1], 4, 0xa4beea44);
		d = stepHH(d, a, b, c, words[4], 11, 0x4bdecfa9);
		c = stepHH(c, d, a, b, words[7], 16, 0xf6bb4b60);
		b = stepHH(b, c, d, a, words[10], 23, 0xbebfbc70);
		a = stepHH(a, b, c, d, words[13], 4, 0x289b7ec6);
		d = stepHH(d, a, b, c, words[0], 11, 0xeaa127fa);
		c = stepHH(c, d, a, b, words[3], 16, 0xd4ef3085);
		b = stepHH(b, c, d, a, words[6], 23, 0x04881d05);
		a = stepHH(a, b, c, d, words[9], 4, 0xd9d4d039);
		d = stepHH(d, a, b, c, words[12], 11, 0xe6db99e5);
		c = stepHH(c, d, a, b, words[15], 16, 0x1fa27cf8);
		b = stepHH(b, c, d, a, words[2], 23, 0xc4ac5665);

		/* Round 4.  Let [abcd k s t] denote the operation
		 * a = b + ((a + I(b,c,d) + X[k] + t[i]) <<< s). */
		/* [ABCD  0  6 49] [DABC  7 10 50] [CDAB 14 15 51] [BCDA  5 21 52] */
		/* [ABCD 12  6 53] [DABC  3 10 54] [CDAB 10 15 55] [BCDA  1 21 56] */
		/* [ABCD  8  6 57] [DABC 15 10 58] [CDAB  6 15 59] [BCDA 13 21 60] */
		/* [ABCD  4  6 61] [DABC 11 10 62] [CDAB  2 15 63] [BCDA  9 21 64] */
		a = stepII(a, b, c, d, words[0], 6, 0xf4292244);
		d = stepII(d, a, b, c, words[7], 10, 0x432aff97);
		c = stepII(c, d, a, b, words[14], 15, 0xab9423a7);
		b = stepII(b, c, d, a, words[5], 21, 0xfc93a039);
		a = stepII(a, b, c, d, words[12], 6, 0x655b59c3);
		d = stepII(d, a, b, c, words[3], 10, 0x8f0ccc92);
		c = stepII(c, d, a, b, words[10], 15, 0xffeff47d);
		b = stepII(b, c, d, a, words[1], 21, 0x85845dd1);
		a = stepII(a, b, c, d, words[8], 6, 0x6fa87e4f);
		d = stepII(d, a, b, c, words[15], 10, 0xfe2ce6e0);
		c = stepII(c, d, a, b, words[6], 15, 0xa3014314);
		b = stepII(b, c, d, a, words[13], 21, 0x4e0811a1);
		a = stepII(a, b, c, d, words[4], 6, 0xf7537e82);
		d = stepII(d, a, b, c, words[11], 10, 0xbd3af235);
		c = stepII(c, d, a, b, words[2], 15, 0x2ad7d2bb);
		b = stepII(b, c, d, a, words[9], 21, 0xeb86d391);

		// Update regs
		regA += a;
		regB += b;
		regC += c;
		regD += d;
	}

}
