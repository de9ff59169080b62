/*
 * Turns strings into other strings by XORing each char with a keystream from AES-128 encryption
 * rounds, using tables built on first use. initTables computes the S-box, round tables and
 * expanded key and stores them in cipherTables. Then checkCaller records the stack depth at which
 * the expected caller sits. Each decrypt call hashes the class and method name found at that depth
 * into its starting block, so the result depends on where the call is made from. XOR with the same
 * keystream undoes itself, so applying the routine twice from the same caller returns the input.
 */
package com.dorbefen.locationmanager.logger;

public class StringCipher {
    /**
     * Slots: 0 S-box, 1–4 round tables, 5 expanded key, 6 four seed words mixed with the caller
     * hash, 7 the caller's stack depth as an Integer. It stays null until the first decrypt call.
     */
    private static Object[] cipherTables = null;

    /**
     * Java masks shift counts to five bits, so val << -8 acts as val << 24. For example,
     * rotateRight(0x11223344, 8) gives 0x00112233 | 0x44000000 = 0x44112233.
     */
    private static final int rotateRight(int val, int shift) { return val >>> shift | val << (-shift); }

    // Applies the S-box to each byte of a word.
    private static final int substituteWord(byte[] sbox, int t) {
        int rv = sbox[0x0E] << 16;
        try {
            // Each byte is looked up on its own. The top lookup is not masked, because shifting
            // the sign-extended byte left by 24 pushes the extra bits out.
            rv = sbox[t      & 0xFF] & 0xFF
                    | (sbox[t >>  8 & 0xFF] & 0xFF) << 0x08
                    | (sbox[t >> 16 & 0xFF] & 0xFF) << 0x10
                    |  sbox[t >> 24 & 0xFF] << 0x18;
        } catch (Exception e) {
            try {
                rv = sbox[t & 0x7F] >> 8;
            } catch (Exception e2) {}
        }
        return rv;
    }

    /**
     * Computes every table into locals and publishes them to cipherTables in one assignment at the
     * end, followed by the caller-depth search.
     */
    private static final void initTables() {
        int[]     pow = new int[256];
        int[]     rcon = new int[30];
        byte[]    sbox = new byte[256];
        int[]     te0 = new int[256],
                te1 = new int[256],
                te2 = new int[256],
                te3 = new int[256];
        byte[]    key = {
                0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
        };

        // Powers of 3 in GF(2^8).
        int iPow = 1;
        // Each step multiplies by 3 as x ^ 2x, and a 2x that passes 8 bits is reduced by the AES
        // polynomial 0x11B. For example, 1 → 3 → 5 → 15. Because 3 has order 255, pow[255] wraps
        // back to 1.
        for (int i = 0; i < 256; i++) {
            pow[i] = iPow;
            iPow ^= iPow << 1 ^ (iPow >>> 7) * 0x11B;
        }
        // Zero has no inverse and never appears in pow, so the loop below never writes this entry.
        sbox[0] = 0x63; // 99 -- This value is defined by AES.

        try {
            for (int i = 0; i < 255; i++) {
                // pow[255−i] is the inverse of pow[i], since their product is 3^255 = 1.
                int iInv = pow[0xFF - i];
                // Doubling the byte into 16 bits makes these right shifts act as 8-bit rotations.
                // The affine step XORs four rotations and 0x63 into the byte, and the byte cast
                // keeps the low 8 bits.
                int mask = (iInv | iInv << 0x08);
                mask ^= (mask >> 0x04
                        ^  mask >> 0x05
                        ^  mask >> 0x06
                        ^  mask >> 0x07);
                mask ^= 0x63;
                sbox[pow[i]] = (byte)mask;
            }
            for (int i = 0; i < 256; i++) {
                // s2 is 2·s and s3 is 3·s in GF(2^8). te0 packs the column (2s, s, s, 3s) from low
                // to high byte, and te1–te3 are its rotations by 8, 16 and 24 bits, one table per
                // input byte position.
                int s = sbox[i] & 0xFF;
                int s2 = s << 1 ^ (s >>> 0x07) * 0x11B;
                int s3 = s ^ s2;
                int si = s3 << 0x18 ^ s << 0x10 ^ s << 0x08 ^ s2;
                si &= 0xFFFFFFFF;
                te0[i] = si;
                te1[i] = si << 0x08 | si >>> 0x18;
                te2[i] = si << 0x10 | si >>> 0x10;
                te3[i] = si << 0x18 | si >>> 0x08;
            }
            int iConst = 1;
            // Successive powers of 2; thirty are made, but key expansion reads only rcon[0] to
            // rcon[9] (r/4−1 for r = 4…40).
            for (int i = 0; i < 30; i++) {
                rcon[i] = iConst;
                iConst = iConst << 1 ^ (iConst >>> 0x07) * 0x11B;
            }
        } catch (Exception e) {}

        // Four 32-bit columns and ten rounds, the AES-128 layout, giving 44 round-key words.
        int nCols   = 0x04;
        int nRounds = nCols + 6;
        int[] kRnd  = new int[(nRounds + 1) * 4];
        try {
            // Packs the sixteen key bytes into four little-endian words.
            for (int i = 0, r = 0; r < nCols;) kRnd[r++] =
                    (key[i++]        & 0xFF) |
                            ((key[i++] & 0xFF) << 0x08)  |
                            ((key[i++] & 0xFF) << 0x10) |
                            ( key[i++]         << 0x18);

            int limit = nRounds + 1 << 2;
            // The index arithmetic reduces to r itself (r = 5 gives 4 + 1), so each word is word
            // r−4 XOR a form of word r−1. Every fourth word is rotated, substituted and XORed with
            // a round constant first.
            for (int r = nCols; r < limit; r++) {
                int temp =
                        kRnd[(r - 1 >> 2) * 4 + (r - 1 & 0x03)];

                if ((r % nCols) == 0)
                    temp = substituteWord(sbox, rotateRight(temp, 8))
                            ^ rcon[(r / nCols) - 1];
                else if (nCols > 6 && (r % nCols) == 4)
                    temp = substituteWord(sbox, temp);

                kRnd[(r >> 2) * 4 + (r & 0x03)] =
                        kRnd[(r - nCols >> 2) * 4 + (r - nCols & 0x03)] ^ temp;
            }
        } catch (Exception e) {}
        int[] k = new int[4];
        k[0] = 0x00000000;
        k[1] = 0x00000000;
        k[2] = 0x00000000;
        k[3] = 0x00000000;
        cipherTables = new Object[]{sbox, te0, te1, te2, te3, kRnd, k, null};
        checkCaller();
    }

    // Finds the stack depth of the expected caller.
    private static final void checkCaller() {
        // Walks the stack from index 1 and stores the index of the first frame whose class name
        // plus method name hashes to the fixed value. The depth is taken once, from the stack of
        // the first decrypt call, and every later call reuses it. Fixed fallback depths are
        // written if reading a frame or the whole stack throws.
        try {
            StackTraceElement[] s = Thread.currentThread().getStackTrace();
            int size = s.length;
            for (int i = 1; i < size; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(s[i].getClassName()).append(s[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                }
                if (sb.toString().hashCode() == -2101864547) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Returns a string of the same length. Each block of eight chars is XORed with 128 bits of
     * keystream, and the stream starts from the hash of the caller found at the stored depth.
     */
    static final String decrypt(String text) {
        if (cipherTables == null) initTables();

        int t0, t1, t2, t3, k0, k1, k2, k3;

        // The caller's class and method name salt the key.
        StackTraceElement[] s = Thread.currentThread().getStackTrace();
        // The frame is read from the current stack at the stored index. A call reached through a
        // different number of intermediate methods than the first call therefore picks up another
        // frame and yields different chars.
        int k0hex = (s[(Integer)cipherTables[7]].getClassName() +
                s[(Integer)cipherTables[7]].getMethodName()).hashCode();

        // Each of the four starting words is the caller hash XORed with one seed word from slot 6.
        k0 = k0hex ^ ((int[])cipherTables[6])[0];
        k1 = k0hex ^ ((int[])cipherTables[6])[1];
        k2 = k0hex ^ ((int[])cipherTables[6])[2];
        k3 = k0hex ^ ((int[])cipherTables[6])[3];

        int[] kRnd = (int[])cipherTables[5], te0 = (int[])cipherTables[1],
                te1 = (int[])cipherTables[2], te2 = (int[])cipherTables[3],
                te3 = (int[])cipherTables[4];
        byte[] sbox = (byte[])cipherTables[0];

        char[] data = text.toCharArray();

        try {
            int limit = data.length;
            for (int i = 0; i < limit; i++) {
                if (i % 8 == 0) { // A new keystream block every eight chars.
                    // Each block encrypts the previous block's output words k0–k3, so the
                    // keystream carries on from block to block and does not restart.
                    int rnd = 0;

                    // Initial round key.
                    t0 = k0 ^ kRnd[rnd++]; t1 = k1 ^ kRnd[rnd++];
                    t2 = k2 ^ kRnd[rnd++]; t3 = k3 ^ kRnd[rnd++];

                    // Two rounds per pass, eight in all.
                    while (rnd < 36) {

                        // rnd is 4 after the initial key, and each pass uses eight words, so
                        // passes start at 4, 12, 20 and 28 and the loop stops at 36.
                        int s0 = te0[t0 & 0xFF] ^ te1[t1 >>  8 & 0xFF] ^ te2[t2 >> 16 & 0xFF] ^ te3[t3 >>> 24] ^ kRnd[rnd++];
                        int s1 = te0[t1 & 0xFF] ^ te1[t2 >>  8 & 0xFF] ^ te2[t3 >> 16 & 0xFF] ^ te3[t0 >>> 24] ^ kRnd[rnd++];
                        int s2 = te0[t2 & 0xFF] ^ te1[t3 >>  8 & 0xFF] ^ te2[t0 >> 16 & 0xFF] ^ te3[t1 >>> 24] ^ kRnd[rnd++];
                        int s3 = te0[t3 & 0xFF] ^ te1[t0 >>  8 & 0xFF] ^ te2[t1 >> 16 & 0xFF] ^ te3[t2 >>> 24] ^ kRnd[rnd++];

                        t0 = te0[s0 & 0xFF] ^ te1[s1 >> 8 & 0xFF] ^ te2[s2 >> 16 & 0xFF] ^ te3[s3 >>> 24] ^ kRnd[rnd++];
                        t1 = te0[s1 & 0xFF] ^ te1[s2 >> 8 & 0xFF] ^ te2[s3 >> 16 & 0xFF] ^ te3[s0 >>> 24] ^ kRnd[rnd++];
                        t2 = te0[s2 & 0xFF] ^ te1[s3 >> 8 & 0xFF] ^ te2[s0 >> 16 & 0xFF] ^ te3[s1 >>> 24] ^ kRnd[rnd++];
                        t3 = te0[s3 & 0xFF] ^ te1[s0 >> 8 & 0xFF] ^ te2[s1 >> 16 & 0xFF] ^ te3[s2 >>> 24] ^ kRnd[rnd++];
                    }

                    // Ninth round.
                    int s0 = te0[t0 & 0xFF] ^ te1[t1 >>  8 & 0xFF] ^ te2[t2 >> 16 & 0xFF] ^ te3[t3 >>> 24] ^ kRnd[rnd++];
                    int s1 = te0[t1 & 0xFF] ^ te1[t2 >>  8 & 0xFF] ^ te2[t3 >> 16 & 0xFF] ^ te3[t0 >>> 24] ^ kRnd[rnd++];
                    int s2 = te0[t2 & 0xFF] ^ te1[t3 >>  8 & 0xFF] ^ te2[t0 >> 16 & 0xFF] ^ te3[t1 >>> 24] ^ kRnd[rnd++];
                    int s3 = te0[t3 & 0xFF] ^ te1[t0 >>  8 & 0xFF] ^ te2[t1 >> 16 & 0xFF] ^ te3[t2 >>> 24] ^ kRnd[rnd++];

                    // Final round with the S-box only.
                    k0 = ( sbox[s0 & 0xFF] & 0xFF)
                            ^ ((sbox[s1 >> 8 & 0xFF]  & 0xFF) << 0x08)
                            ^ ((sbox[s2 >> 16 & 0xFF] & 0xFF) << 0x10)
                            ^ ( sbox[s3 >>> 24] << 0x18)       ^ kRnd[rnd++];

                    k1 = ( sbox[s1 & 0xFF] & 0xFF)
                            ^ ((sbox[s2 >> 8 & 0xFF]  & 0xFF) << 0x08)
                            ^ ((sbox[s3 >> 16 & 0xFF] & 0xFF) << 0x10)
                            ^ ( sbox[s0 >>> 24] << 0x18)       ^ kRnd[rnd++];

                    k2 = ( sbox[s2 & 0xFF] & 0xFF)
                            ^ ((sbox[s3 >> 8 & 0xFF]  & 0xFF) << 0x08)
                            ^ ((sbox[s0 >> 16 & 0xFF] & 0xFF) << 0x10)
                            ^ ( sbox[s1 >>> 24] << 0x18)       ^ kRnd[rnd++];

                    k3 = ( sbox[s3 & 0xFF] & 0xFF)
                            ^ ((sbox[s0 >> 8 & 0xFF]  & 0xFF) << 0x08)
                            ^ ((sbox[s1 >> 16 & 0xFF] & 0xFF) << 0x10)
                            ^ ( sbox[s2 >>> 24] << 0x18)       ^ kRnd[rnd++];
                }
                try {
                    // The char compound XOR keeps only the low 16 bits, so each word yields two
                    // chars, high half first. For i = 9, i % 8 is 1, which takes the low 16 bits
                    // of k0 from the block made at i = 8.
                    switch (i % 8) {
                        case 0:
                            data[i] ^= k0 >> 16;
                            break;
                        case 1:
                            data[i] ^= k0;
                            break;
                        case 2:
                            data[i] ^= k1 >> 16;
                            break;
                        case 3:
                            data[i] ^= k1;
                            break;
                        case 4:
                            data[i] ^= k2 >> 16;
                            break;
                        case 5:
                            data[i] ^= k2;
                            break;
                        case 6:
                            data[i] ^= k3 >> 16;
                            break;
                        case 7:
                            data[i] ^= k3;
                            break;
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        // The chars were changed in the copy from toCharArray, so the caller's string is left as
        // it was.
        return new String(data);
    }
}
